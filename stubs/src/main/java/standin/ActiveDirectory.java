/*
 * Stand-in for Active Directory's global catalog (LDAP on port 3268) of the domains localhost and TEST.NET,
 * handing on to the served UnboundID in-memory LDAP server. Bases DC=localhost and DC=TEST,DC=NET, entries
 * from standin/ad.ldif; the standard schema plus the few Active Directory definitions the queries use
 * (objectSid matched as octets).
 * Binds like Active Directory: a simple bind by account name, by user@domain or by DN, and a SASL
 * GSSAPI (Kerberos) bind as ldap/localhost, with the key of the KDC stand-in's ldap.keytab.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;

public class ActiveDirectory {

	public static final String BASE = "DC=localhost";
	public static final String TEST_NET = "DC=TEST,DC=NET";
	public static final int PORT = 3268;
	private static InMemoryDirectoryServer server;

	/**
	 * The Active Directory definitions: objectSid is an octet string, top carries the names every AD
	 * object has.
	 */
	private static final String[] SCHEMA = {
		"dn: cn=schema",
		"objectClass: subschema",
		"attributeTypes: ( 1.2.840.113556.1.4.146 NAME 'objectSid' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 SINGLE-VALUE )",
		"attributeTypes: ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
		"attributeTypes: ( 1.2.840.113556.1.4.656 NAME 'userPrincipalName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
		"attributeTypes: ( 1.2.840.113556.1.4.916 NAME 'canonicalName' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )",
		"attributeTypes: ( 1.2.840.113556.1.2.102 NAME 'memberOf' EQUALITY distinguishedNameMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.12 )",
		"attributeTypes: ( 1.2.840.113556.1.4.98 NAME 'primaryGroupID' EQUALITY integerMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
		"attributeTypes: ( 1.2.840.113556.1.4.771 NAME 'servicePrincipalName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )",
		"objectClasses: ( 2.5.6.0 NAME 'top' ABSTRACT MUST objectClass MAY ( name $ distinguishedName $ canonicalName $ objectSid $ memberOf ) )",
		"objectClasses: ( 1.2.840.113556.1.3.23 NAME 'container' SUP top STRUCTURAL MUST cn )",
		"objectClasses: ( 1.2.840.113556.1.5.8 NAME 'group' SUP top STRUCTURAL MUST cn MAY ( sAMAccountName $ member ) )",
		"objectClasses: ( 1.2.840.113556.1.5.9 NAME 'user' SUP organizationalPerson STRUCTURAL MAY ( sAMAccountName $ userPrincipalName $ primaryGroupID $ servicePrincipalName ) )",
	};

	/**
	 * Starts the directory on 127.0.0.1:3268 once per JVM.
	 */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE, TEST_NET);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("global-catalog", InetAddress.getByName("127.0.0.1"), PORT, null));
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(SCHEMA))));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				String name = bind.getBindDN();
				if (name.length() == 0 || DN.isValidDN(name))
					return;
				SearchResultEntry entry = null;
				for (int i = 0; entry == null && i < server.getBaseDNs().size(); i++)
					entry = server.searchForEntry(server.getBaseDNs().get(i).toString(), SearchScope.SUB, Filter.createORFilter(
							Filter.createEqualityFilter("sAMAccountName", name), Filter.createEqualityFilter("userPrincipalName", name)));
				if (entry == null)
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
				request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
			}
		});
		config.addSASLBindHandler(new GssApiBind());
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
		ds.importFromLDIF(true, new LDIFReader(ActiveDirectory.class.getResourceAsStream("ad.ldif")));
		ds.startListening();
		server = ds;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Active Directory stand-in on ldap://127.0.0.1:" + PORT + "/" + BASE + " and " + TEST_NET);
		Thread.currentThread().join();
	}

	/**
	 * SASL GSSAPI bind: the JDK's GSSAPI SASL server, run as ldap/localhost logged in from the KDC
	 * stand-in's ldap.keytab; the exchange of one connection is kept in its connection state.
	 */
	static class GssApiBind extends InMemorySASLBindHandler {

		private Subject service;

		public String getSASLMechanismName() {
			return "GSSAPI";
		}

		public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
				ASN1OctetString credentials, List<Control> controls) {
			try {
				final Map<String, Object> state = handler.getConnectionState();
				final byte[] in = credentials == null ? new byte[0] : credentials.getValue();
				byte[] out = Subject.doAs(service(), new PrivilegedExceptionAction<byte[]>() {
					public byte[] run() throws Exception {
						SaslServer sasl = (SaslServer) state.get("gssapi");
						if (sasl == null) {
							sasl = Sasl.createSaslServer("GSSAPI", "ldap", "localhost", null, callbacks -> {
								for (Callback c : callbacks)
									if (c instanceof AuthorizeCallback)
										((AuthorizeCallback) c).setAuthorized(true);
							});
							state.put("gssapi", sasl);
						}
						return sasl.evaluateResponse(in);
					}
				});
				SaslServer sasl = (SaslServer) state.get("gssapi");
				if (!sasl.isComplete())
					return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
							out == null ? null : new ASN1OctetString(out));
				state.remove("gssapi");
				handler.setAuthenticatedDN(DN.NULL_DN);
				return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null,
						out == null ? null : new ASN1OctetString(out));
			} catch (Exception e) {
				handler.getConnectionState().remove("gssapi");
				return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.toString(), null, null, null);
			}
		}

		private synchronized Subject service() throws Exception {
			if (service == null) {
				final Map<String, String> options = new HashMap<String, String>();
				options.put("principal", "ldap/localhost@LOCALHOST");
				// beside the krb5.conf the KDC stand-in wrote
				options.put("keyTab", new File(new File(System.getProperty("java.security.krb5.conf")).getParentFile(), "ldap.keytab").getPath());
				options.put("useKeyTab", "true");
				options.put("storeKey", "true");
				options.put("isInitiator", "false");
				options.put("doNotPrompt", "true");
				LoginContext lc = new LoginContext("ldap", new Subject(), null, new Configuration() {
					public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
						return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
								AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
					}
				});
				lc.login();
				service = lc.getSubject();
			}
			return service;
		}
	}
}
