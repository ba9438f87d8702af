package dk.melnovex.spnego.asn1;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Kdc;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;

/** J8 against the KDC stand-in. */
public class KerberosUtilTest {

	static String keytab;

	@BeforeClass
	public static void kdc() throws Exception {
		keytab = new File(Kdc.start(), "http.keytab").getPath();
		sun.security.krb5.Config.refresh();
	}

	@Test
	public void tgtFromADerivedKeyConvertsBothWays() throws Exception {
		KerberosKey key = KerberosUtil.deriveKey(new KerberosPrincipal("alice@LOCALHOST"), "Alice123");
		assertEquals(17, key.getKeyType());
		KerberosTicket tgt = KerberosUtil.acquireTicketFromKey(key);
		assertEquals("alice@LOCALHOST", tgt.getClient().getName());
		assertEquals("krbtgt/LOCALHOST@LOCALHOST", tgt.getServer().getName());
		Credentials creds = KerberosUtil.toCredentials(tgt);
		assertEquals(tgt, KerberosUtil.toKerberosTicket(creds));
		assertTrue(creds.isRenewable());
		Credentials renewed = KerberosUtil.renewTicket(creds);
		assertTrue(renewed != creds && renewed.getEndTime().getTime() >= creds.getEndTime().getTime());
		KerberosTicket service = KerberosUtil.acquireServiceTicket(new KerberosPrincipal("HTTP/localhost@LOCALHOST"), tgt);
		assertEquals("HTTP/localhost@LOCALHOST", service.getServer().getName());
	}

	@Test
	public void keytabKeysGiveATgtForTheService() throws Exception {
		EncryptionKey[] keys = KerberosUtil.readKeytabKeys("HTTP/localhost@LOCALHOST", keytab);
		assertEquals(2, keys.length);
		KerberosKey key = KerberosUtil.loadKeytabKey("HTTP/localhost@LOCALHOST", keytab);
		assertArrayEquals(keys[0].getBytes(), key.getEncoded());
		KerberosTicket tgt = KerberosUtil.acquireTicketFromKeytab("HTTP/localhost@LOCALHOST", keytab);
		assertEquals("HTTP/localhost@LOCALHOST", tgt.getClient().getName());
	}

	@Test
	public void expiredTicketThatIsNotRenewableGivesNull() throws Exception {
		KerberosTicket tgt = KerberosUtil.acquireTicketFromKey(KerberosUtil.deriveKey(new KerberosPrincipal("bob@LOCALHOST"), "Bob12345"));
		Date past = new Date(System.currentTimeMillis() - 1000);
		KerberosTicket expired = new KerberosTicket(tgt.getEncoded(), tgt.getClient(), tgt.getServer(), tgt.getSessionKey().getEncoded(),
				tgt.getSessionKeyType(), new boolean[32], past, past, past, null, null);
		assertNull(KerberosUtil.renewTicket(KerberosUtil.toCredentials(expired)));
	}

	/** The demo's fixed principal in TEST.NET, its service across the cross-realm key in test.net. */
	@Test
	public void demoGetsTheServiceTicketAcrossRealms() throws Exception {
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(printed));
		try {
			KerberosUtil.runDemo(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Server Principal = ldap@test.net"));
	}

	/** The token calls stop at the licence check before any key or ticket is made. */
	@Test
	public void tokenCallsAreRefusedByTheLicenceCheck() throws Exception {
		try {
			KerberosUtil.acquireServiceTokenFromKeytab("HTTP/localhost@LOCALHOST", "alice@LOCALHOST", "Alice123");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			KerberosUtil.acquireDefaultServiceToken("HTTP/localhost@LOCALHOST");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			KerberosUtil.toSpnego(KerberosUtil.toCredentials(KerberosUtil.acquireTicketFromKeytab("HTTP/localhost@LOCALHOST", keytab)));
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
