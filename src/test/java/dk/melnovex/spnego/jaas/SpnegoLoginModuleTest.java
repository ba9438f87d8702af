package dk.melnovex.spnego.jaas;

import static org.junit.Assert.*;

import dk.melnovex.spnego.asn1.KerberosUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;
import sun.security.krb5.Credentials;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.TicketFlags;
import sun.security.krb5.internal.ccache.CredentialsCache;

/** J6: TGT from the default ticket cache, a service ticket from the KDC, then the licence stop. */
public class SpnegoLoginModuleTest {

	static void assertTokenStepStopsAtTheLicenceCheck() throws Exception {
		try {
			new SpnegoClientCredentials().getSpnegoToken("HTTP/localhost@LOCALHOST");
			fail("the licence check let the token through");
		} catch (RuntimeException e) {
			assertTrue(e.getStackTrace()[0].getClassName().endsWith("spnego_LicenseManager"));
		}
	}

	@Test
	public void tokenStepStopsAtTheLicenceCheckAndTheLoginFails() throws Exception {
		standin.Kdc.start();
		sun.security.krb5.Config.refresh();
		Credentials tgt = KerberosUtil.toCredentials(KerberosUtil.acquireTicketFromKey(
				KerberosUtil.deriveKey(new KerberosPrincipal("alice@LOCALHOST"), "Alice123")));
		CredentialsCache cache = CredentialsCache.create(tgt.getClient());
		File file = new File(CredentialsCache.cacheName());
		try {
			cache.update(tgt.toCCacheCreds());
			cache.save();
			assertTokenStepStopsAtTheLicenceCheck();
			Configuration conf = new Configuration() {
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return new AppConfigurationEntry[] { new AppConfigurationEntry(SpnegoLoginModule.class.getName(),
							AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.emptyMap()) };
				}
			};
			LoginContext lc = new LoginContext("client", new Subject(),
					new SpnegoClientCallbackHandler("http://127.0.0.1:1/", "HTTP/localhost@LOCALHOST"), conf);
			try {
				lc.login();
				fail("login succeeded");
			} catch (FailedLoginException expected) {
			}

			// a TGT that is not renewable has no renew-till time
			TicketFlags flags = tgt.getTicketFlags();
			flags.set(Krb5.TKT_OPTS_RENEWABLE, false);
			cache = CredentialsCache.create(tgt.getClient());
			cache.update(new Credentials(tgt.getTicket(), tgt.getClient(), null, tgt.getServer(), null, tgt.getSessionKey(),
					flags, new KerberosTime(tgt.getAuthTime()), new KerberosTime(tgt.getStartTime()),
					new KerberosTime(tgt.getEndTime()), null, null).toCCacheCreds());
			cache.save();
			assertTokenStepStopsAtTheLicenceCheck();
		} finally {
			file.delete();
		}
	}

	static byte[] serialize(Subject s) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(s);
		out.close();
		return bytes.toByteArray();
	}

	/** The remote subject is copied in and removed again; what other modules put into the subject stays. */
	@Test
	public void postLoginAndLogoutTouchOnlyWhatTheModuleAdds() throws Exception {
		Subject shared = new Subject();
		KerberosPrincipal other = new KerberosPrincipal("bob@LOCALHOST");
		shared.getPrincipals().add(other);
		shared.getPrivateCredentials().add("bob's key");
		SpnegoLoginModule module = new SpnegoLoginModule();
		module.initialize(shared, null, new HashMap(), new HashMap());
		Subject remote = new Subject();
		remote.getPrincipals().add(new KerberosPrincipal("alice@LOCALHOST"));
		remote.getPrincipals().add(new SpnegoPrincipal("alice@LOCALHOST"));
		module.postLogin(null, serialize(remote));
		assertEquals(3, shared.getPrincipals().size());
		module.succeeded = true;
		module.clientName = "carol@LOCALHOST";
		module.commit();
		assertEquals(4, shared.getPrincipals().size());
		module.logout();
		assertEquals(Collections.singleton(other), shared.getPrincipals());
		assertEquals(1, shared.getPrivateCredentials().size());

		// login succeeded, then the overall login failed: abort takes the remote principals out again
		module = new SpnegoLoginModule();
		module.initialize(shared, null, new HashMap(), new HashMap());
		module.postLogin(null, serialize(remote));
		module.succeeded = true;
		module.abort();
		assertEquals(Collections.singleton(other), shared.getPrincipals());

		// a subject holding a class the module does not expect is not read
		remote.getPrincipals().add(new X500Principal("CN=alice"));
		try {
			module.postLogin(null, serialize(remote));
			fail("read an unexpected class");
		} catch (InvalidClassException expected) {
		}
		assertEquals(Collections.singleton(other), shared.getPrincipals());
	}
}
