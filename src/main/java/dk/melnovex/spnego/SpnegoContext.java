/*
 * Accepts a client's SPNEGO token on the server through JGSS. verifySpnegoToken builds an acceptor
 * context with createContext, parses the token with Spnego to keep its AP_REQ, and hands the inner
 * mechanism token to acceptToken, which records the client name, the server name and a Base64
 * reply token. The instance fields are filled only by those calls, so the getters and
 * getPacLogonInfo depend on verifySpnegoToken having run first. The static methods build a
 * negTokenInit for a client, and the static useIBM flag, set once when the class loads, picks
 * either the IBM or the KerberosUtil path.
 */
package dk.melnovex.spnego;

import dk.melnovex.spnego.asn1.AuthorizationData;
import dk.melnovex.spnego.asn1.SpnegoIbmKerberos;
import dk.melnovex.spnego.asn1.Spnego;
import dk.melnovex.spnego.asn1.KerberosUtil;
import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import sun.security.jgss.GSSUtil;

/*
 * Creates a SPNEGO acceptor context.
 */
public final class SpnegoContext {

	public static final String copyright = "(c) 2004-2005 IT Practice A/S. All Rights Reserved.";

	/* Construct a SPNEGO context
	 */
	public SpnegoContext() {
		if (log.isDebugEnabled()) {
			log.debug("SpnegoContext() $Revision: 1.21 $");
		}
	}

	/**
	 * Create an acceptor context for the given service principal.
	 */
	public void createContext(String serverPrincipalName) throws GSSException {
		// The same checkUser call also opens verifySpnegoToken, acceptToken and both overloads of
		// getSpnegoNegTokenInit that take a service principal name.
		spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

    	if (log.isDebugEnabled()) {
			log.debug("Using:");
			log.debug(new StringBuffer()
					.append("   ")
					.append("java.security.auth.login.config")
					.append("=")
					.append(System.getProperty("java.security.auth.login.config"))
					.toString());
			log.debug(new StringBuffer()
					.append("   ")
					.append("java.security.krb5.conf")
					.append("=")
					.append(System.getProperty("java.security.krb5.conf"))
					.toString());
		}

		manager = GSSManager.getInstance();

		//load the GSS provider if it is not already loaded
		manager.getMechs();

		// A null principal falls back to the SPN in the JAAS configuration. verifySpnegoToken
		// applies the same fallback before it calls here, so this branch only matters for callers
		// that use createContext directly.
		if (serverPrincipalName == null) {
			// try to get the SPN stored in the jaas.conf file
			serverPrincipalName = Config.getInstance().getSPNFromJaasConfig();
		}
		// A null name type lets the provider pick its default. server keeps this printed form
		// unless acceptToken later replaces it with the context's target name.
		name = manager.createName(serverPrincipalName, null);
		server = name.toString();

		// acquire the acceptor credentials for the service
		GSSCredential credential = manager.createCredential(
				name.canonicalize(acceptorMechOid) // in case the name is principal only
				, GSSCredential.INDEFINITE_LIFETIME
				, acceptorMechOid
				, GSSCredential.ACCEPT_ONLY);

		// Both lifetimes are read only for the debug output below; neither value limits or checks
		// the credential.
		int lifetime = credential.getRemainingLifetime();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer()
					.append(XorCipher.decryptString("e6:64:b6:f4:ad:c2:a4:1a:99:0b:ef:60:b1:f8:b7:c2:a7:18:99:16:e4:2d:b3:e3:bc:cf:e9:57:ca:1c:e9:7e:f9:ab:f9", 
					 "8a:0d:d0:91:d9:ab:c9:7f:b9:79"))
					.append(lifetime)
					.toString());
		}
		Oid [] mechs = credential.getMechs();
		// mechs[0] is the first mechanism the credential reports. The credential is created for
		// acceptorMechOid alone, so that is normally the mechanism read here.
		int acceptLifetime = credential.getRemainingAcceptLifetime(mechs[0]);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer()
			.append(XorCipher.decryptString("32:db:27:4b:1f:cc:17:88:ee:b9:16:cc:2d:43:0a:98:45:81:ea:be:1a:d6:2d:40:08:98:58:8a:a7:bc:01:dd:20:0e:09:d7:45:c4:ea:ba:10:d0:64", 
					 "73:b8:44:2e:6f:b8:37:e4:87:df"))
			.append(mechs[0])
			.append(": ")
			.append(acceptLifetime)
			.append(XorCipher.decryptString("62:25:71:03:11", 
					 "42:56:14:60:62:bf:98:c2:54:82"))
			.toString());
		}

		if (log.isDebugEnabled()) {
			log.debug(credential.toString());
		}
		Oid [] credMechs = credential.getMechs();
		for (int j=0;j<credMechs.length;j++) {
			if (log.isDebugEnabled()) {
				log.debug(credMechs[j].toString());
			}
		}

		// Each call replaces context, so an instance holds only its most recent acceptor context.
		// dispose acts on that one.
		context = manager.createContext(credential);
	}

	/**
	 * Does nothing when createContext has never run and context is still null.
	 */
	public void dispose() throws GSSException {
		if (context != null) {
			context.dispose();
		}
	}

	/**
	 * Get the AP_REQ token extracted from the client-provided SPNEGO token.
	 *
	 * Only available after <code>verifySpnegoToken</code> has been called.
	 *
	 */
	public byte[] getApReq() throws IOException {
		// Stays null until verifySpnegoToken has parsed a client token.
		return apReq;
	}

	/**
	 * Verify the SPNEGO token provided from the client application.
	 */
	public boolean verifySpnegoToken(String serverPrincipalName, byte[] spnegoToken) throws GSSException, IOException, AuthenticationException {
		spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

		// Setting this JVM-wide to false lets the Kerberos mechanism get its acceptor credentials
		// outside the current Subject, for example through the JAAS login configuration. It must
		// be set before createContext acquires the credential.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");

		if (log.isDebugEnabled()) {
			log.debug(XorCipher.decryptString("26:ae:8c:da:e6:71:e6:fe:35:14:2a:b2:9d:de:ea:6c:a6:b7:3b", 
					 "45:dc:e9:bb:92:18:88:99:15:77"));
		}
		if (serverPrincipalName == null) {
			serverPrincipalName = Config.getInstance().getSPNFromJaasConfig();
		}
		// prepare the spnego context
		createContext(serverPrincipalName);
		// The context is created before the token is parsed, so a failure in either step aborts
		// the method before apReq is changed.
		Spnego negToken = new Spnego(spnegoToken);
		apReq = negToken.getApReq();
		if (log.isDebugEnabled()) {
			log.debug(XorCipher.decryptString("57:16:a4:63:28:28:e8:8a:f4:2c:59:1b:b3:63:20:28:95:c1:b9", 
					 "36:75:c7:06:58:5c:bb:ef:97:6f"));
		}
		// Returns true only when this single round establishes the context. On false, the reply in
		// getNegTokenTarg must go back to the client for another round.
		return acceptToken(negToken.getInnerContextToken());
	}

	/**
	 * A null keytab falls back to the keytab named in the JAAS configuration. The decoded
	 * authorization data is kept in pacContext and converted into the logon Properties that the
	 * caller receives.
	 */
	public Properties getPacLogonInfo(String serverPrincipalName, String keytabName) throws Exception {
		if (keytabName == null) {
			// try to get the keytab name used from the jaas.conf file
			keytabName = Config.getInstance().getKeytabFileFromJaasConfig();
		}

		if (useIBM) {
			pacContext = SpnegoIbmKerberos.decryptAuthorizationData(this, serverPrincipalName, keytabName);
		} else {
			pacContext = KerberosUtil.decryptContextToken(this, serverPrincipalName, keytabName);
		}
		return AuthorizationData.getLogonProperties(pacContext);
	}

    private boolean acceptToken(byte[] inToken) throws GSSException, IOException {
		spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

		if (log.isDebugEnabled()) {
			log.debug("Using:");
			log.debug(new StringBuffer()
					.append("   ")
					.append("java.security.auth.login.config")
					.append("=")
					.append(System.getProperty("java.security.auth.login.config"))
					.toString());
			log.debug(new StringBuffer()
					.append("   ")
					.append("java.security.krb5.conf")
					.append("=")
					.append(System.getProperty("java.security.krb5.conf"))
					.toString());
		}

		// Per JGSS, outToken is null when the mechanism has nothing to send back. It is still
		// handed to newSpnegoNegTokenTarg; only the debug logging below tests it for null.
		byte[] outToken = context.acceptSecContext(inToken, 0, inToken.length);
		Spnego negToken = Spnego.newSpnegoNegTokenTarg(outToken, context.isEstablished());
		// negTokenTarg holds the reply as Base64 text; getNegTokenTarg returns it.
		this.negTokenTarg = new String(Base64.encode(negToken.getEncodedNegTokenTarg()));

		if (log.isDebugEnabled()) {
			if (outToken != null) {
				log.debug(new StringBuffer()
				.append(XorCipher.decryptString("f7:5d:98:55:af:2a:e6:76:cf", 
						 "9c:2f:fa:14:df:78:83:06:f2:ba"))
				.append(new String(Base64.encode(outToken)))
				.toString());
				log.debug(new StringBuffer()
				.append(XorCipher.decryptString("87:d0:2d:0e:06:e0:2b:84:5a:50:c6:fe:3d:13:18", 
						 "ec:a2:4f:4f:76:b2:4e:f4:70:7a"))
				.append(HexDump.xdump(outToken))
				.toString());
			}
			log.debug(new StringBuffer()
			.append(XorCipher.decryptString("7f:58:3b:e1:d8:a4:65:37:eb:79:43:5a:61", 
					 "31:3d:5c:b5:b7:cf:00:59:bf:18"))
			.append(negTokenTarg)
			.toString());
			log.debug(new StringBuffer()
			.append(XorCipher.decryptString("90:3e:34:db:d7:17:20:f8:7a:3f:ac:3c:79:a5:92:20:37:ca:40", 
					 "de:5b:53:8f:b8:7c:45:96:2e:5e"))
			.append(HexDump.xdump(negToken.getEncodedNegTokenTarg()))
			.toString());
		}

		// A context that is only protection-ready still sets authenticatedUser and server here,
		// but the method then returns false.
		if (context.isEstablished() || context.isProtReady()) {
			if (log.isDebugEnabled()) {
				log.debug(XorCipher.decryptString("52:34:3c:94:2b:13:10:6f:0b:aa:42:7b:37:93:3a:0a:06:23:15:b8:59:3e:36", 
						 "31:5b:52:e0:4e:6b:64:4f:7c:cb"));
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer()
					.append(XorCipher.decryptString("30:31:64:df:9c:6f:da:96:ae:69", 
							 "73:5d:0d:ba:f2:1b:fa:ff:dd:49"))
					.append(context.getSrcName())
					.toString());
			}

			authenticatedUser = context.getSrcName().toString();
			// If the target name cannot be read, server keeps the name set in createContext.
			try {
				// we might get a GSSException - The named principals are not the same
				this.server = context.getTargName().toString();
			} catch (GSSException gsse) {
			}
		}

		// Reports completion only, so isProtReady alone is not counted as success.
		return context.isEstablished();
	}

    public String getAuthenticatedUser() {
      return authenticatedUser;
    }

    public String getServer() {
      return server;
    }

    public String getNegTokenTarg() {
      return negTokenTarg;
    }

	/**
	 * These accessors delegate to context and need createContext to have run first. Per JGSS,
	 * getDelegCred yields a credential only when getCredDelegState is true.
	 */
	public boolean  isContextEstablished() {
		return context.isEstablished();
	}
	public boolean getCredDelegState() {
		return context.getCredDelegState();
	}
	public GSSName getSrcName() throws GSSException {
		return context.getSrcName();
	}
	public GSSName getTargName() throws GSSException {
		return context.getTargName();
	}
	public GSSCredential getDelegCred() throws GSSException {
		return context.getDelegCred();
	}

    /** 
     * Returns the SPNEGO negTokenInit for the given service principal name.
     * 
     * @see KerberosUtil
     */
     public static byte[] getSpnegoNegTokenInit(String servicePrincipalName) throws Exception {
		spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);
		// useIBM picks the IBM Kerberos helper or KerberosUtil for building the token.
		if (useIBM) {
			return SpnegoIbmKerberos.createServiceToken(servicePrincipalName);
		}
		return KerberosUtil.acquireDefaultServiceToken(servicePrincipalName);
	}


    /** 
     * Returns the SPNEGO negTokenInit for the given service principal name,
     * using the given user principal and keytab.
     * 
     * @see KerberosUtil
     */
    public static byte[] getSpnegoNegTokenInit(String servicePrincipalName, String userPrincipal, String keytab) throws Exception {
		spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);
		// With useIBM the user principal and keytab go to SpnegoIbmKerberos.acquireTgtToken,
		// otherwise to KerberosUtil.
		if (useIBM) {
			return SpnegoIbmKerberos.acquireTgtToken(servicePrincipalName, userPrincipal, keytab);
		}
		return KerberosUtil.acquireServiceTokenFromKeytab(servicePrincipalName, userPrincipal, keytab);
	}

    /**
     * Helper method to create a negTokenInit for the HTTP service of the host in the URL
     * within the given realm.
     * 
     */
    public static byte[] getSpnegoNegTokenInit(String urlStr
    		, String realm
    		, String userPrincipal
    		, String keytab) throws Exception {
    	// get the URI components
    	URL url = new URL(urlStr);
    	// build the service principal name HTTP/host@REALM
    	String servicePrincipalName = new StringBuffer()
    	.append("HTTP/")
    	.append(url.getHost())
    	.append("@")
    	.append(realm).toString();
    	return SpnegoContext.getSpnegoNegTokenInit(servicePrincipalName
    			, userPrincipal
    			, keytab);
    }
    
    /** 
     * Returns the generated subject.
     * 
     * @param credential GSSCredential
     * @return Subject
     */
    public static Subject getSubject(GSSCredential credential) throws Exception {
		// On the IBM path no Subject is built at all; the exception is thrown before the
		// credential is touched.
		if (useIBM) {
			throw new Exception("not supported by IBM JDK");
		}
    	// SUN JDK version
        // call getMech on the credential to get mechs supported
        Oid[] credMechs = credential.getMechs();
        // The loop only produces debug output and has no effect on the returned Subject.
        for (int i = 0; i < credMechs.length; i++) {
        	int mechUsage = credential.getUsage(credMechs[i]);
        	GSSName name = credential.getName(credMechs[i]);
        	if (log.isDebugEnabled()) {
        		log.debug(new StringBuffer()
					.append("***getSubject:")
					.append("\r\n\t").append(credMechs[i])
					.append("\r\n\t").append(mechUsage)
					.append("\r\n\t").append(name)
					.append("\r\n\t").append(credential)
					.toString());
        	}
        }
        // GSSUtil.getSubject, from the JDK-internal sun.security.jgss package, wraps the
        // credential's name and the credential into a Subject.
        Subject subject = GSSUtil.getSubject(credential.getName(), credential);
    	if (log.isDebugEnabled()) {
    		log.debug(new StringBuffer()
				.append("Subject:").append(subject)
				.toString());
    		// With debug enabled, the Subject must hold at least one principal and one private
    		// credential, because the first element of each set is read.
    		log.debug(new StringBuffer()
				.append("Subject.principals:").append(subject.getPrincipals().toArray()[0].getClass()).append("\r\n").append(subject.getPrincipals())
				.toString());
    		// only the type is logged; private credentials may contain key material
    		log.debug(new StringBuffer()
				.append("Subject.private:").append(subject.getPrivateCredentials().toArray()[0].getClass())
				.toString());
    		log.debug(new StringBuffer()
				.append("Subject.public:").append(subject.getPublicCredentials())
				.toString());
    	}
        return subject;
    }




	/******************************************************************************************************
	 * Data members
	 ******************************************************************************************************/

    private String authenticatedUser = null;
    /**
     * Set from the service name in createContext and possibly overwritten with the target name in
     * acceptToken.
     */
    private String server = null;
    /**
     * Base64 reply token, written by each acceptToken call.
     */
    private String negTokenTarg = null;
    /**
     * Acceptor context from createContext; stays null until that method runs.
     */
    private GSSContext context = null;
    private GSSName name = null;
    private GSSManager manager = null;

	private static Log log = LogFactory.getLog(SpnegoContext.class.getName());

	/**
	 * Public and static: it is shared by all instances and is first set by the static block below.
	 */
	public static boolean useIBM = false;
	static {
		log.info("SPNEGO/Kerberos $Revision: 1.21 $");
		log.info(copyright);
		// Each mechanism Oid is built from a string decoded when the class loads. A GSSException
		// leaves that Oid null, and each final field is assigned exactly once from its local
		// variable.
		Oid myAcceptorMechOid = null;
		try {
			myAcceptorMechOid = new Oid(XorCipher.decryptString("e8:6e:49:49:a4:c3:98:ee:55:b1:ea:75:4e:53:b2:c6:86:f2:4a:b2", 
					 "d9:40:7b:67:9c:f7:a8:c0:64:80"));
		} catch (GSSException gsse) {
			;
		}
		acceptorMechOid = myAcceptorMechOid;
		Oid mySecondaryMechOid = null;
		try {
			mySecondaryMechOid = new Oid(XorCipher.decryptString("52:0f:9a:eb:16:5e:d8:4d:f5:00:4e:10:86:e9", 
					 "60:21:a8:d8:38:6f:eb:7d:db:31"));
		} catch (GSSException gsse) {
			;
		}
		secondaryMechOid = mySecondaryMechOid;
		Oid myTertiaryMechOid = null;
		try {
			myTertiaryMechOid = new Oid(XorCipher.decryptString("cb:f6:a6:73:d8:02:9f:cd:45:f6:cf:f6:a7", 
					 "fa:d8:95:5d:ee:2c:ae:e3:70:d8"));
		} catch (GSSException gsse) {
			;
		}
		tertiaryMechOid = myTertiaryMechOid;

		// use the IBM JGSS provider when running on an IBM JVM
		try {
			Class.forName("com.ibm.security.jgss.IBMJGSSProvider");
			// Both conditions must hold: the IBM provider class has to load and java.vendor has to
			// contain "ibm" in any case. Any Throwable, such as a missing class or a null vendor
			// property, leaves useIBM false.
			if (System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1) {
				useIBM = true;
			}
		} catch (Throwable t) {
			useIBM = false;
		}

	}

	/**
	 * Final statics declared after the static block are still legal, since the block assigns each
	 * of them exactly once.
	 */
	private final static Oid acceptorMechOid;
	private final static Oid secondaryMechOid;
	private final static Oid tertiaryMechOid;
	/**
	 * Written by getPacLogonInfo with the decoded authorization data.
	 */
	private AuthorizationData pacContext = null;
	/**
	 * Written by verifySpnegoToken with the AP_REQ from the client's token.
	 */
	private byte[] apReq = null;


}
