/*
 * Builds configuration for the SPNEGO code from a properties file plus the JAAS login
 * configuration. Properties are loaded once per instance from the first source found, and keys the
 * JVM does not already define and that do not contain "password" are copied into the system
 * properties. Flags are read from the instance's own copy, while principal, keytab and realm come
 * from the first login module of the JVM's acceptor entry. A static helper turns a realm into an
 * LDAP base DN, and main runs a token round trip as a self-test.
 */
package dk.melnovex.spnego.config;

import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class Config
{
    private Log                         log = LogFactory.getLog(this.getClass().getName());

    private static Config      instance = null;

    public Config()
    {
        // The clone gives this instance its own table, which matters when loadProperties returns
        // the live System.getProperties() after a read error.
        properties = (Properties)loadProperties().clone();
        // Called only for their side effect: the userid key has no "password" in it, so
        // loadProperties may have copied it into the system properties, and these calls remove it
        // again.
        jndiPassword();
        jndiUserid();
    }

    public static Config getInstance() {
        // Lazily creates the shared instance on first use; later calls return the same object.
        if( instance==null )
            instance = new Config();
        return instance;
    }
    /**
     * Each dot-separated label becomes a DC component; "EXAMPLE.COM" gives i=0, j=7,
     * "DC=EXAMPLE,", then i=8, j=11, "DC=COM", so "DC=EXAMPLE,DC=COM". An empty realm yields an
     * empty string.
     */
    public static String baseDN(String realm) {
        if (realm == null) {
            throw new RuntimeException(
                    "realm not defined, check realm property in JAAS configuration file");
        }
        StringBuffer buf = new StringBuffer();
        int i = 0;
        while (i < realm.length()) {
            int j = realm.indexOf('.', i);
            if (j == -1) {
                j = realm.length();
            }
            buf.append("DC=");
            buf.append(realm.substring(i, j));
            if (j != realm.length()) {
                buf.append(',');
            }
            i = j + 1;
        }
        return buf.toString();
    }

    /**
     * Sources are tried in order: the file named by the dk.melnovex.spnego.config system property,
     * ./spnego.properties in the working directory, then the /spnego.properties classpath
     * resource. Missing files are skipped silently, and if none is found an empty set is returned.
     */
    private static synchronized Properties loadProperties()
    {
        InputStream inStream = null;

        if(System.getProperty("dk.melnovex.spnego.config")!=null) {
            try{
                // A missing file leaves inStream null, so the next source is tried.
                inStream = new FileInputStream(System.getProperty("dk.melnovex.spnego.config"));
            } catch(FileNotFoundException fnfe){}
        }
        if (inStream == null) {
            try {
                inStream = new FileInputStream("./spnego.properties");
            } catch (FileNotFoundException fnfe) {
            }
        }
        if (inStream == null) {
            inStream = Config.class.getResourceAsStream("/spnego.properties");
        }

        // do we have a configuration at all?
        if (inStream == null) {
            return new Properties();
        }

        try {
            Properties properties = new Properties();

            // place them into system.properties, so that we can
            // override with "-Dclient.property=setting"
            properties.load(inStream);
            Enumeration propertyEnumeration = properties.keys();
            while (propertyEnumeration.hasMoreElements()) {
                String key = (String) propertyEnumeration.nextElement();
                String value = properties.getProperty(key);
                // Values already set on the command line with -D win over the file, since only
                // absent keys are set.
                if (System.getProperty(key) == null) {
                    // just put those in the system keyspace that do not have
                    // passwords in them.
                    if (key.indexOf("password") == -1) {
                        System.setProperty(key, value);
                    }
                }
            }
            return (properties);

        } catch (IOException ioe) {
            System.err.println("cannot load configuration from "+inStream);
            ioe.printStackTrace();
            // On a read error the live system properties are returned, so the constructor's clone
            // ends up holding every system property.
            return System.getProperties();
        }
        finally
        {
            if( inStream!=null ) try{inStream.close();}catch(IOException ioe){}
        }
    }

    public String getSPNFromJaasConfig() {
        // A serverPrincipalName system property takes precedence over the JAAS principal option.
        if (System.getProperty("serverPrincipalName") != null)
            return System.getProperty("serverPrincipalName");
        return getAcceptorOption("principal");
    }

    private String getAcceptorOption(String key) {
        String entryName = "com.sun.security.jgss.accept";
        try {
            // The IBM entry name is used only when the IBM JGSS provider class loads; any
            // Throwable while loading keeps the Sun name.
            Class.forName("com.ibm.security.jgss.IBMJGSSProvider");
            entryName = "com.ibm.security.jgss.accept";
        } catch (Throwable t) {
            // IBM provider not present, keep the Sun entry name
        }
        return getJaasOption(entryName, key);
    }

    private String getJaasOption(String entryName, String key) {
        AppConfigurationEntry jaasEntries[] = Configuration.getConfiguration().getAppConfigurationEntry(entryName);
        // Only the first login module entry is consulted, and null is returned when there is no
        // such entry or its list is empty.
        for (int i = 0; jaasEntries != null && i < jaasEntries.length; i++) {
            Map options = jaasEntries[i].getOptions();
            return (String) options.get(key);
        }
        return null;
    }

    public boolean useCanonicalNames() {
        return getBooleanProperty("dk.melnovex.spnego.useCanonicalNames", false);
    }

    private boolean getBooleanProperty(String name, boolean defaultVal) {
        String val = properties.getProperty(name);
        // "true" or "yes" in any case gives true, any other value such as "1" gives false, and a
        // missing key gives the default.
        return val != null ? (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) : defaultVal;
    }

    /**
     * Filled once in the constructor and read by every flag getter.
     */
    private Properties properties = null;

    public boolean useGssApi() {
        return getBooleanProperty("dk.melnovex.spnego.useGssApi", false);
    }
    public String jndiUserid() {
        // keep the JNDI credentials out of the system properties
        System.getProperties().remove("dk.melnovex.spnego.jndi.userid");
        return properties.getProperty("dk.melnovex.spnego.jndi.userid");
    }

    public String jndiPassword() {
        // keep the JNDI credentials out of the system properties
        System.getProperties().remove("dk.melnovex.spnego.jndi.password");
        return properties.getProperty("dk.melnovex.spnego.jndi.password");
    }

    public boolean autoRedirectOnSpnegoFail() {
        // Unlike the other flags, this one defaults to true when the property is absent.
        return getBooleanProperty("dk.melnovex.spnego.autoRedirectOnSpnegoFail", true);
    }

    /**
     * Keytab file name from the JAAS acceptor entry.
     */
    public String getKeytabFileFromJaasConfig() {
        return getAcceptorOption("keyTab");
    }

    public String getRealmFromJaasConfig() {
        return getAcceptorOption("realm");
    }

    public boolean getUseRealmInRoles() {
        String val = getAcceptorOption("useRealmInRoles");
        // Same true/yes rule as getBooleanProperty, but read from the JAAS acceptor options with
        // false as the default.
        return val != null ? (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) : false;
    }
    
    public static void main(String[] args) throws Exception {
    	System.out.println("SPNEGO configuration and self-test.");
        Config config = Config.getInstance();
       	String spn = config.getSPNFromJaasConfig();
    
    	// Builds a NegTokenInit for the configured SPN using fixed test credentials, then verifies
    	// it in a new context and prints the PAC logon info, so the whole acceptor setup is
    	// exercised.
    	byte [] spnegoBuffer = SpnegoContext.getSpnegoNegTokenInit(spn, "test@TEST.NET", "password");
    	SpnegoContext propsCtx = new SpnegoContext();
    	propsCtx.verifySpnegoToken(spn, spnegoBuffer);
    	System.out.println(propsCtx.getPacLogonInfo(spn, null));
    	// Releases the context once the test output has been printed.
    	propsCtx.dispose();    	
    }
}
