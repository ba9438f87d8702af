package dk.melnovex.spnego.auth.module;

import static org.junit.Assert.*;

import com.sun.security.auth.login.ConfigFile;
import dk.melnovex.spnego.SpnegoContext;
import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Kdc;

/** J4 and J5 against the KDC stand-in, with the example's JAAS configuration. */
public class Krb5KeyTabLoginModuleTest {

	static Configuration old;

	@BeforeClass
	public static void kdc() throws Exception {
		Kdc.start();
		sun.security.krb5.Config.refresh();
		old = Configuration.getConfiguration();
		Configuration.setConfiguration(new ConfigFile(new File("../example/spnego-jaas.conf").toURI()));
	}

	@AfterClass
	public static void restore() {
		Configuration.setConfiguration(old);
	}

	static LoginContext withOptions(String principal, String password) throws Exception {
		final Map<String, String> options = new HashMap<>();
		options.put("principal", principal);
		options.put("password", password);
		return new LoginContext("x", new Subject(), null, new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5KeyTabLoginModule.class.getName(),
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
	}

	@Test
	public void keytabLoginPutsPrincipalTicketAndKeyIntoTheSubjectCachedPerSpnAndLogoutRemovesThem() throws Exception {
		LoginContext first = new LoginContext("dk.melnovex.pac.auth.module");
		first.login();
		Subject s = first.getSubject();
		assertTrue(s.getPrincipals().contains(new KerberosPrincipal("HTTP/localhost@LOCALHOST")));
		KerberosTicket tgt = s.getPrivateCredentials(KerberosTicket.class).iterator().next();
		assertEquals("krbtgt/LOCALHOST@LOCALHOST", tgt.getServer().getName());
		assertEquals(1, s.getPrivateCredentials(KerberosKey.class).size());
		LoginContext second = new LoginContext("dk.melnovex.pac.auth.module");
		second.login();
		KerberosTicket reused = second.getSubject().getPrivateCredentials(KerberosTicket.class).iterator().next();
		assertEquals(tgt, reused);
		first.logout();
		assertTrue(s.getPrincipals().isEmpty());
		assertTrue(s.getPrivateCredentials().isEmpty());
		assertTrue(tgt.isDestroyed());
		assertFalse(reused.isDestroyed());
		second.logout();
	}

	/** SpnegoContext.getSubject of an initiator credential made from the J4 login. */
	@Test
	public void subjectOfAnInitiatorCredentialHoldsTheTicket() throws Exception {
		LoginContext lc = new LoginContext("dk.melnovex.pac.auth.module");
		lc.login();
		GSSCredential cred = Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance()
				.createCredential(null, GSSCredential.DEFAULT_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY));
		Subject s = SpnegoContext.getSubject(cred);
		assertEquals("HTTP/localhost@LOCALHOST", s.getPrivateCredentials(KerberosTicket.class).iterator().next().getClient().getName());
		lc.logout();
	}

	@Test
	public void passwordOptionsGiveAnAesKeyAndATgt() throws Exception {
		LoginContext lc = withOptions("alice@LOCALHOST", "Alice123");
		lc.login();
		KerberosKey key = lc.getSubject().getPrivateCredentials(KerberosKey.class).iterator().next();
		assertEquals(17, key.getKeyType());
		assertEquals("alice@LOCALHOST", lc.getSubject().getPrivateCredentials(KerberosTicket.class).iterator().next().getClient().getName());
		lc.logout();
	}

	@Test
	public void wrongPasswordOrUnknownPrincipalFails() throws Exception {
		for (String[] pw : new String[][] { { "alice@LOCALHOST", "wrong" }, { "nobody@LOCALHOST", "Alice123" } }) {
			try {
				withOptions(pw[0], pw[1]).login();
				fail(pw[0]);
			} catch (LoginException expected) {
			}
		}
	}

	@Test
	public void abortAfterCommitClearsTheSubject() throws Exception {
		Subject s = new Subject();
		Krb5KeyTabLoginModule m = new Krb5KeyTabLoginModule();
		m.initialize(s, null, new HashMap(), new HashMap());
		assertTrue(m.login());
		assertTrue(m.commit());
		assertEquals(2, s.getPrivateCredentials().size());
		assertTrue(m.abort());
		assertTrue(s.getPrincipals().isEmpty());
		assertTrue(s.getPrivateCredentials().isEmpty());
	}

	/** J5: the native cache login stops at the licence check. */
	@Test(expected = LoginException.class)
	public void nativeTicketCacheLoginIsRefusedByTheLicenceCheck() throws Exception {
		Krb5NativeTicketCacheLoginModule m = new Krb5NativeTicketCacheLoginModule();
		m.initialize(new Subject(), null, new HashMap(), new HashMap());
		m.login();
	}
}
