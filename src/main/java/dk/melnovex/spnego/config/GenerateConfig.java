/*
 * Generates the text of four SPNEGO/Kerberos setup files and reads Active Directory over LDAP
 * (JNDI) for domain SIDs, group SIDs and service principal names. main prompts on the console for
 * realm, account, host names and aliases. It passes the answers to the generate methods and writes
 * spnego.properties, createspnuser.vbs, spnego-jaas.conf and spnego-krb5.conf to the working
 * directory. baseDN turns a dotted DNS name into the LDAP search base, and both the script
 * generator and every directory query use it. readConfig copies a properties file into the JVM
 * system properties, which is where the keys written by generateSpnegoProperties take effect.
 */
package dk.melnovex.spnego.config;

import dk.melnovex.spnego.asn1.spnego_Sid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Generates spnego.properties, createspnuser.vbs, spnego-jaas.conf
 * spnego-krb5.conf
 */
public class GenerateConfig {

    /**
     * Generate JAAS configuration file
     * 
     * @return returns the configuration file as string
     */
    public static String generateJaasConfig(String keytab, String principal) {
        // Builds two JAAS login entries. The initiate entry uses the ticket cache without
        // prompting, and the accept entry logs the server in from the keytab and stores the key.
        // Every line ends in CRLF.
        StringBuffer buf = new StringBuffer();
        buf.append("com.sun.security.jgss.initiate {\r\n");
        buf.append("  com.sun.security.auth.module.Krb5LoginModule required\r\n");
        buf.append("	useTicketCache=true\r\n");
        buf.append("	doNotPrompt=true;\r\n");
        buf.append("};\r\n");
        buf.append("\r\n");
        buf.append("com.sun.security.jgss.accept {\r\n");
        buf.append("  com.sun.security.auth.module.Krb5LoginModule required \r\n");
        buf.append("	debug=false \r\n");
        buf.append("	useKeyTab=true \r\n");
        // The keytab path and principal go between double quotes unchanged; main passes the
        // absolute path webservhome + "/" + keytab.
        buf.append("	keyTab=\"" + keytab + "\" \r\n");
        buf.append("	storeKey=true\r\n");
        buf.append("	principal=\"" + principal + "\";\r\n");
        buf.append("};\r\n");
        return buf.toString();
    }

    /**
     * Generate Krb5 Config
     * 
     * @return returns the configuration file as string
     */
    public static String generateKrb5Config(String realm, String keytabPath) throws UnknownHostException {
        // Trace for realm "TEST.NET": the realm block gets "kdc = TEST.NET:88" and domain_realm
        // gets ".test.net = TEST.NET". Port 88 is the standard Kerberos KDC port, so the realm
        // name itself must resolve to a KDC host, which main checks with
        // InetAddress.getByName(realm).
        StringBuffer buf = new StringBuffer();
        buf.append("[libdefaults]\r\n");
        buf.append("	default_keytab_name 	=" + keytabPath + "\r\n");
        buf.append("	default_realm 	= " + realm + "\r\n");
        // Lines starting with # are comments in krb5.conf, so only the AES enctype lines below
        // take effect.
        buf.append("#	default_tkt_enctypes 	= des-cbc-md5;des-cbc-crc\r\n");
        buf.append("#	default_tgs_enctypes 	= des-cbc-md5;des-cbc-crc\r\n");
        buf.append("	default_tkt_enctypes 	= aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96\r\n");
        buf.append("	default_tgs_enctypes 	= aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96\r\n");
        buf.append("	default_checksum 	= hmac-sha1-96-aes256\r\n");
        buf.append("	kdc_timesync 	= 0\r\n");
        buf.append("	kdc_default_options 	= 0x40000010\r\n");
        buf.append("#\tclockskew \t\t= 300  \r\n");
        buf.append("\tclockskew \t\t= 30000  \r\n");
        buf.append("	check_delegate 	= 0\r\n");
        buf.append("	ccache_type 	= 3\r\n");
        buf.append("	kdc_timeout 	= 60000\r\n");
        buf.append("	\r\n");
        buf.append("[realms]\r\n");
        buf.append("	" + realm + " = {\r\n");
        buf.append("	        kdc = " + realm + ":88\r\n");
        buf.append("	}\r\n");
        buf.append("[domain_realm]\r\n");
        buf.append("	." + realm.toLowerCase() + " = " + realm.toUpperCase() + "\r\n");

        return buf.toString();
    }

    /**
     * Generate Windows VBScript that will create the necessary user accounts
     * and register the service principal on the server.
     * 
     * @return returns the configuration file as string
     */
    public static String generateCreateUserVBS(String acct, String password, String realm, String principal,
            String keytab, String[] aliasSPNs) {

        // baseDN("TEST.NET") gives "DC=TEST,DC=NET", which is combined with CN=Users to form the
        // LDAP paths of the container and the new user.
        String baseDN = baseDN(realm);

        // ktpass maps the principal onto the account using the same password the script sets. main
        // passes only the bare keytab file name here, not the absolute path written into the JAAS
        // and krb5 files.
        String ktpassCmd = "ktpass -kvno 255 -princ " + principal + " -mapuser " + acct + " -pass " + password + " -out "
                + keytab + " -crypto AES256-SHA1";

        StringBuffer buf = new StringBuffer();
        // create user
        buf.append("strSPN = \"" + acct + "\"\r\n");
        // acct and password are placed inside VBScript string literals without escaping, so they
        // must not contain a double quote.
        buf.append("strPassword = \"" + password + "\"\r\n");
        buf.append("strOU = \"LDAP://CN=Users," + baseDN + "\"\r\n");
        buf.append("strUsr = \"LDAP://cn=" + acct + ",CN=Users," + baseDN + "\"\r\n");
        buf.append("Set objOU = GetObject(strOU)\r\n");
        // The user object is created and committed by the first SetInfo. Only then is it fetched
        // again through strUsr, so that setPassword and the account flags are applied to the
        // stored entry.
        buf.append("Set objUser = objOU.Create(\"User\", \"cn=\"+strSPN) \r\n");
        buf.append("objUser.sAMAccountName = strSPN \r\n");
        buf.append("objUser.displayName = strSPN\r\n");
        buf.append("objUser.GivenName = strSPN \r\n");
        buf.append("objUser.SN = strSPN \r\n");
        buf.append("objUser.SetInfo\r\n");
        buf.append("Set objUser = GetObject(strUsr) \r\n");
        buf.append("objUser.setPassword strPassword\r\n");
        buf.append("objUser.AccountDisabled = False\r\n");
        // password never expires; AES128 and AES256 keys for the service tickets
        buf.append("objUser.userAccountControl = 65536\r\n");
        buf.append("objUser.Put \"msDS-SupportedEncryptionTypes\", 24\r\n");
        buf.append("objUser.SetInfo\r\n");
        // create keytab
        buf.append("Dim WshShell,oExec\r\n");
        buf.append("Set WshShell = wscript.createobject(\"wscript.shell\")\r\n");
        // WshShell.Exec starts the command and returns without waiting for it. oExec is reassigned
        // by each later Exec, so the script keeps no handle to earlier commands.
        buf.append("Set oExec = WshShell.Exec(\"" + ktpassCmd + "\")\r\n");
        // setspn
        if ((aliasSPNs != null) && (aliasSPNs.length > 0)) {
            for (int i = 0; i < aliasSPNs.length; i++) {
                String setspnCmd = "setspn -A " + aliasSPNs[i] + " " + acct;
                buf.append("Set oExec = WshShell.Exec(\"" + setspnCmd + "\")\r\n");
            }
        }

        buf.append("Wscript.Echo \"Success, Check Active Directory Users and Computers - Remember F5\"\r\n");
        return buf.toString();
    }

    /**
     * Generate spnego.properties
     */
    public static String generateSpnegoProperties(String jaasConf, String serverPrincipal, String krb5Conf) {
        StringBuffer buf = new StringBuffer();
        // The keys match the JVM property names that point JAAS and Kerberos at their files, and
        // readConfig copies them into System properties. main passes the relative names
        // spnego-jaas.conf and spnego-krb5.conf.
        buf.append("java.security.auth.login.config=" + jaasConf + "\r\n");
        buf.append("java.security.krb5.conf=" + krb5Conf + "\r\n");
        buf.append("sun.security.krb5.debug=false\r\n");
        buf.append("com.ibm.security.jgss.debug=false\r\n");
        buf.append("serverPrincipalName=" + serverPrincipal + "\r\n");
        buf.append("dk.melnovex.security.license=.license\r\n");
        buf.append("dk.melnovex.debug=false\r\n");
        buf.append("dk.melnovex.trace=false\r\n");
        return buf.toString();
    }
    
    
    /**
     * Gets the domains in the directory
     * 
     * @throws NamingException
     */
    public static String [] domains(String protocolAndHost, String principal, String credentials) throws NamingException {
	// Binds with simple authentication to port 3268, the Active Directory global catalog port. The
	// binary-attribute setting makes JNDI return objectSid as byte[], which the cast in the loop
	// needs.
	Hashtable env = new Hashtable();
	String ldapProviderURL = "ldap://" + protocolAndHost + ":3268";
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	env.put(Context.SECURITY_AUTHENTICATION, "simple"); // simple
	env.put(Context.SECURITY_PRINCIPAL, principal);
	env.put(Context.SECURITY_CREDENTIALS, credentials);
	env.put(Context.PROVIDER_URL, ldapProviderURL);
	env.put("java.naming.ldap.attributes.binary", "objectSid");
	DirContext ctx = new InitialDirContext(env);
	// Subtree scope with no count limit (0), a 60000 ms time limit, and only objectSid and name
	// returned.
	SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000, new String[] { "objectSid", "name" }, true, true);
	// The same string serves as LDAP host and search base, so this works when it is the domain's
	// DNS name: "test.net" connects to test.net:3268 and searches under "DC=test,DC=net".
	NamingEnumeration answer = ctx.search(baseDN(protocolAndHost), "(objectClass=domain)", controls);
	// Phase 2. Search 
	Vector v = new Vector(); 
	while (answer.hasMore()) {
	    SearchResult sr = (SearchResult) answer.next();
	    // A result that lacks objectSid or name would throw NullPointerException at get().
	    byte [] bsid = (byte[]) sr.getAttributes().get("objectSid").get();
	    String sid = new spnego_Sid(bsid).toString();
	    String name = (String) sr.getAttributes().get("name").get();
	    // Entries are properties lines without a terminator, and the SID keeps the case spnego_Sid
	    // produces, unlike generatePacJ2eeProperties, which lowercases it.
	    v.addElement("domain.dc." + name + ".objectSid=" + sid);
	}
	ctx.close();
	String [] ret = new String[v.size()];
	v.copyInto(ret);
	return ret;
    }
    
    /**
     * Gets the spns that have been added to the directory
     * 
     * @throws NamingException
     */
    public static String [] spns(String account, String protocolAndHost, String principal, String credentials) throws NamingException {
	// Same connection settings as domains, but the context is closed in the finally block even
	// when the search throws.
	Hashtable env = new Hashtable();
	String ldapProviderURL = "ldap://" + protocolAndHost + ":3268";
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	env.put(Context.SECURITY_AUTHENTICATION, "simple"); // simple
	env.put(Context.SECURITY_PRINCIPAL, principal);
	env.put(Context.SECURITY_CREDENTIALS, credentials);
	env.put(Context.PROVIDER_URL, ldapProviderURL);
	env.put("java.naming.ldap.attributes.binary", "objectSid");
	InitialDirContext ctx = null;
	try {
	    ctx = new InitialDirContext(env);
	    SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 
		    60000, new String[] { "cn", "distinguishedName",
		    "servicePrincipalName" }, true, true);
	    // Matches on cn, so every account in the forest with that cn contributes its lines.
	    String searchFilter = "(cn=" + account + ")";
	    NamingEnumeration answer = ctx.search(baseDN(protocolAndHost),
		    searchFilter, controls);
	    // Phase 2. Search
	    Vector v = new Vector();
	    while (answer.hasMore()) {
		SearchResult sr = (SearchResult) answer.next();
		String cn = (String) sr.getAttributes().get("cn").get();
		String dn = (String) sr.getAttributes().get("distinguishedName").get();
		// Each matching account adds a "dn."-prefixed marker line followed by its raw SPN values,
		// so the flat array can be split at the "dn." entries.
		v.addElement("dn." + dn);
		// An account without SPNs contributes only its dn marker.
		if (sr.getAttributes().get("servicePrincipalName") == null) {
		    continue;
		}
		NamingEnumeration e = sr.getAttributes().get(
			"servicePrincipalName").getAll();
		while (e.hasMoreElements()) {
		    String element = (String) e.next();
		    v.addElement(element);
		}
	    }

	    String[] spns = new String[v.size()];
	    v.copyInto(spns);
	    return spns;
	} finally {
	    if (ctx != null) {
		ctx.close();
	    }
	}
    }    

    
    /**
     * Generate pac-j2ee.properties
     * 
     * Maps the domain SIDs and the group SIDs of the Active Directory to their
     * names.
     * 
     * @throws NamingException
     */
    public static String generatePacJ2eeProperties(String canonical, String principal, String credentials,
	    String ldapProviderURL, boolean canonicalFlag) throws NamingException {
	// ldapProviderURL is used exactly as given, with no port appended, while the search base comes
	// from canonical via baseDN; both searches share one connection.
	Hashtable env = new Hashtable();
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	env.put(Context.SECURITY_AUTHENTICATION, "simple"); // simple
	env.put(Context.SECURITY_PRINCIPAL, principal);
	env.put(Context.SECURITY_CREDENTIALS, credentials);
	env.put(Context.PROVIDER_URL, ldapProviderURL);
	env.put("java.naming.ldap.attributes.binary", "objectSid");
        StringBuffer buf = new StringBuffer();

	// Phase 1. Search domains
	DirContext ctx = new InitialDirContext(env);
	SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000, new String[] { "objectSid", "name" }, true, true);
	NamingEnumeration answer = ctx.search(baseDN(canonical), "(objectClass=domain)", controls);
	// Phase 2. Search groups
	Hashtable domains = new Hashtable();
	while (answer.hasMore()) {
	    SearchResult sr = (SearchResult) answer.next();
	    byte [] bsid = (byte[]) sr.getAttributes().get("objectSid").get();
	    String sid = new spnego_Sid(bsid).toString();
	    String name = (String) sr.getAttributes().get("name").get();
	    domains.put(name,sid);
	    domains.put(sid,name);
	    // SIDs are written in lowercase here and in the group lines.
	    buf.append("domain.dc." + name + ".objectSid=" + sid.toLowerCase() + "\r\n");
	}
	SearchControls controls2 = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000, new String[] { "objectSid", "canonicalName", "name"}, true, true);
	answer = ctx.search(baseDN(canonical), "(objectClass=group)", controls2);
	while (answer.hasMore()) {
	    SearchResult sr = (SearchResult) answer.next();
	    byte [] bsid = (byte[]) sr.getAttributes().get("objectSid").get();
	    String sid = new spnego_Sid(bsid).toString();
	    // The domain SID is the group SID minus its last dash-separated part, e.g.
	    // "S-1-5-21-10-20-30-1105" gives "S-1-5-21-10-20-30". A SID without a dash would make
	    // lastIndexOf return -1 and substring throw.
	    String domainSID = sid.substring(0,sid.lastIndexOf('-'));
	    String name = (String) sr.getAttributes().get("name").get();
	    if (canonicalFlag) {
		// With canonicalFlag the plain name is replaced by the group's canonicalName; a group
		// lacking that attribute would throw NullPointerException.
		name = (String) sr.getAttributes().get("canonicalName").get();
	    } 
	    // Groups whose SID prefix matches no domain from the first search are left out of the
	    // output.
	    if (domains.get(domainSID) != null) {
		buf.append("objectSid." + sid.toLowerCase() + "=" + name + "\r\n");
	    }
	}
	ctx.close();
	return buf.toString();
    }

    /**
     * Checks whether the servicePrincipalName is already set up for any
     * account in Active Directory.
     */
    public static String spn(String spnName, String ldapHost, String principal, String credentials) throws NamingException {
	// Reports every account in the global catalog that already holds spnName, or a single
	// not-found line when none does.
	Hashtable env = new Hashtable();
	String ldapProviderURL = "ldap://" + ldapHost + ":3268";
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	env.put(Context.SECURITY_AUTHENTICATION, "simple"); // simple
	env.put(Context.SECURITY_PRINCIPAL, principal);
	env.put(Context.SECURITY_CREDENTIALS, credentials);
	env.put(Context.PROVIDER_URL, ldapProviderURL);
        env.put("java.naming.ldap.attributes.binary", "objectSid");
        StringBuffer buf = new StringBuffer();

	// Phase 1. Search global catalog
	DirContext ctx = new InitialDirContext(env);
	// The same time limit and scope as the other queries apply; the attribute list only controls
	// what each result carries.
	SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000, new String[] { "dn", "servicePrincipalName", "userAccountControl", "cn", "distinguishedName", "canonicalName" }, true, true);
	String searchFilter = "(servicePrincipalName=" + spnName + ")";
	NamingEnumeration answer = ctx.search(baseDN(ldapHost), searchFilter, controls);
	// Phase 2. Search
	// An empty result returns a single line; otherwise the warning is repeated once per matching
	// account.
	if (!answer.hasMore()) {
	    ctx.close();
	    return "SPN not found in Active Directory Global Catalog\r\n";
	}
	while (answer.hasMore()) {
	    buf.append("WARNING! one or more accounts has this SPN defined already.\r\n");
	    SearchResult sr = (SearchResult) answer.next();
	    Attribute attr = sr.getAttributes().get("distinguishedName");
	    if (attr != null) {
		buf.append("dn=" + attr.get() + "\r\n");
	    }
	    attr = sr.getAttributes().get("canonicalName");
	    if (attr != null) {
		buf.append("canonicalName=" + attr.get() + "\r\n");
	    }
	    buf.append("Other servicePrincipalNames found in account\r\n");
	    // The filter matched on servicePrincipalName, so each result carries it. The listing
	    // includes spnName itself along with the account's other SPNs.
	    NamingEnumeration e = sr.getAttributes().get("servicePrincipalName").getAll();
	    if (!e.hasMoreElements()) {
	        buf.append("none\r\n");
	    }
	    while (e.hasMoreElements()) {
		String element = (String) e.next();
		buf.append(element + "\r\n");
	    }
	}
	ctx.close();
	return buf.toString();
    }

    /**
     * Generate the Basedistinguished name
     * 
     * @return base distinguished name
     */
    public static String baseDN(String realm) {
        // Trace for "TEST.NET": idx 4 appends "DC=TEST,", then start becomes 5, indexOf returns
        // -1, idx becomes 8 and "DC=NET" is appended with no comma. An empty string gives "",
        // "a..b" gives "DC=a,DC=,DC=b", a trailing dot "a." gives "DC=a,", and null throws
        // NullPointerException.
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int idx = 0;
        while (start < realm.length()) {
            idx = realm.indexOf('.', start);
            if (idx == -1) {
                idx = realm.length();
            }
            buf.append("DC=");
            buf.append(realm.substring(start, idx));
            if (idx != realm.length()) {
                buf.append(',');
            }
            start = idx + 1;
        }
        return buf.toString();
    }  
    
    /**
     * Only the first file that opens is loaded; every key in it is copied into System properties.
     */
    public static void readConfig() {
	InputStream in = null;
	// The file named by dk.melnovex.spnego.config is tried first, then ./spnego.properties. If neither
	// opens, the method returns without changing anything.
	if (System.getProperty("dk.melnovex.spnego.config") != null) {
	    try {
		in = new FileInputStream(System.getProperty("dk.melnovex.spnego.config"));
	    } catch (FileNotFoundException ignore) {
	    }
	}

	if (in == null) {
	    try {
		in = new FileInputStream("./spnego.properties");
	    } catch (FileNotFoundException ignore) {
	    }
	}

	if (in == null) {
	    return;
	}

	try {
	    Properties p = new Properties();
	    p.load(in);
	    Enumeration e = p.keys();
	    while (e.hasMoreElements()) {
		String key = e.nextElement().toString();
		String value = p.getProperty(key);
		// An existing system property with the same key is overwritten.
		System.setProperty(key, value);
	    }
	} catch (IOException e) {
	    System.err.println("cannot load configuration from " + in);
	    e.printStackTrace();
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    }
	}
    }
    
    /**
     * Prints the prompt, reads one line from System.in, and returns def when that line is empty or
     * input has ended. A line of only spaces is returned as it is.
     */
    private static String promptWithDefault(String displayText, String def) throws IOException {
	System.out.print("\r\n" + displayText);
	byte [] buf = new byte[1024];
	// One line of at most 1024 bytes is read; longer input is cut off and the rest stays in System.in
	// for the next prompt.
	int read = 0;
	int c;
	while (read < buf.length && (c = System.in.read()) != -1) {
	    buf[read++] = (byte) c;
	    if (c == '\n') {
		break;
	    }
	}
	// The bytes are decoded with the platform default charset.
	String resp = new String(buf,0,read);
	// strip the line terminator, which is a bare "\n" on non-Windows systems
	int end = resp.indexOf("\r\n");
	if (end == -1) {
	    end = resp.indexOf('\n');
	}
	if (end != -1) {
	    resp = resp.substring(0,end);
	}
	System.out.println("");
	if (resp == null || resp.equals("")) {
	    resp = def; 
	}
	return resp;
    }

    /**
     * Application entry point
     */
    public static void main(String[] args) throws Exception {
        // Only spnego.properties in the working directory is tried, and main reads only its realm
        // key, as the default for the realm prompt.
        Properties prop = new Properties();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream("spnego.properties");
            prop.load(fin);
            System.out.println("found spnego configuration in spnego.properties, will use the content as default");
        } catch (IOException ignore) {
	} finally {
            if (fin != null) {
                fin.close();
            }
        }
        String defaultwebservhome = (new File(".")).getAbsolutePath();
        String webservhome = promptWithDefault(
            "Enter the absolute path of the web server (web server home dir) [" + defaultwebservhome + "]",
            defaultwebservhome
        );
        String defaultrealm = prop.getProperty("realm");
        if (defaultrealm == null) {
            defaultrealm = "TEST.NET";
        }
        // Uppercased after the default is applied, e.g. "test.net" becomes "TEST.NET".
        String realm = promptWithDefault(
            "Enter the realm name of the domain [" + defaultrealm  + "]",
            defaultrealm
        ).toUpperCase();
	// Resolves the realm name as a host. If it does not resolve, UnknownHostException ends main
	// before any file is written.
	InetAddress inaddr = InetAddress.getByName(realm);
	System.out.println("Detected server: " + inaddr);
	String ok = promptWithDefault("is this correct? (yes/no) [Y/n]", "yes");
	// After trimming, "yes" or "y" in any case continues, and an empty answer defaults to "yes";
	// any other answer exits with status 1.
	if (ok.trim().equalsIgnoreCase("yes") || ok.trim().equalsIgnoreCase("Y")) {
	} else {
	    System.out.println("aborting...");
	    System.exit(1);
	}
	prop.setProperty("realm",realm);
        String server = promptWithDefault(
            "Enter the account name in Active Directory of the web server [webserver]",
            "webserver"
        );
        String passwd = promptWithDefault(
            "Enter the password for the web server account in Active Directory of the web server [generated]",
            UUID.randomUUID().toString()
        );
        String fqserver = promptWithDefault(
            "Enter the fully qualified host name of the web server [webserver.test.net]",
            "webserver.test.net"
        );
        String http = "HTTP/" + fqserver;
        String principal = http + "@" + realm;
        Hashtable principals = new Hashtable();
        // The loop continues only on an answer of exactly "Y" or "y"; "yes" or an empty line ends
        // it.
        while (promptWithDefault("Does this host have a/another alias host name (DNS) [N]", "N").equalsIgnoreCase("Y")) {
            String aliasHost = promptWithDefault(
                "Enter the fully qualified host name of the web server [alias.test.net]",
                "alias.test.net"
            );
            String aliasPrincipal = "HTTP/" + aliasHost + "@" + realm;
            // Keying the Hashtable by principal drops duplicate aliases, and the array order
            // follows Hashtable iteration rather than entry order.
            principals.put(aliasPrincipal, aliasPrincipal);
        }
        String [] aliasPrincipals = new String[principals.size()];
        if (aliasPrincipals.length > 0) {
            Vector vAliases = new Vector(principals.keySet());
            vAliases.copyInto(aliasPrincipals);
        }
            String defaultFullyQualifiedAdminDn = "cn=Administrator,cn=users," + baseDN(realm);
            String fullyQualifiedAdminDn = promptWithDefault(
                "Enter the fully qualified administrator DN for Active Directory realm " + realm + "[" + defaultFullyQualifiedAdminDn + "]",
                defaultFullyQualifiedAdminDn
            );
            String fqActiveDirPasswd = promptWithDefault(
                "Enter the password for the administrator DN for Active Directory realm " + realm,
                ""
            );
        // The JAAS and krb5 names stay relative for the output files and spnego.properties, while
        // keytabAbs, under webservhome, goes inside the JAAS and krb5 files.
        String jaas = "spnego-jaas.conf";
        String jaasAbs = webservhome + "/" + jaas;
        String krb5 = "spnego-krb5.conf";
        String krb5Abs = webservhome + "/" + krb5;
        String keytab = "spnego-" + server + ".keytab";
	String keytabAbs = webservhome + "/" + keytab;
        String userConfig = generateSpnegoProperties(jaas, principal, krb5);
	// Files.write with no options creates or truncates the target, so this overwrites the
	// spnego.properties read at the start; getBytes uses the platform default charset.
	Files.write(new File("spnego.properties").toPath(), userConfig.getBytes());
	String vbsConfig = generateCreateUserVBS(server, passwd, realm, principal, keytab, aliasPrincipals);
	Files.write(new File("createspnuser.vbs").toPath(), vbsConfig.getBytes());
	String jaasConfig = generateJaasConfig(keytabAbs, principal);
	Files.write(new File(jaas).toPath(), jaasConfig.getBytes());
	String krbConfig = generateKrb5Config(realm, keytabAbs);
	Files.write(new File(krb5).toPath(), krbConfig.getBytes());
	System.out.println("finished");
    }    
}
