package dk.melnovex.spnego.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.BeforeClass;
import org.junit.Test;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;
import standin.Kdc;
import sun.security.krb5.Config;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptedData;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbApReq;
import sun.security.krb5.KrbAsReqBuilder;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.Ticket;

/** Tokens and tickets made by the JDK for alice and HTTP/localhost from the KDC stand-in. */
public class KerberosTokenTest {

	static Credentials service;
	static String keytab;

	@BeforeClass
	public static void ticket() throws Exception {
		File dir = Kdc.start();
		Config.refresh();
		// the service ticket straight from the AS exchange: a TGS-REQ is refused by the stand-in (error 36)
		KrbAsReqBuilder as = new KrbAsReqBuilder(new PrincipalName("alice@LOCALHOST"), "Alice123".toCharArray());
		as.setTarget(new PrincipalName("HTTP/localhost@LOCALHOST"));
		service = as.action().getCreds();
		keytab = new File(dir, "http.keytab").getPath();
	}

	/** Runs behind the licence check: the Kerberos path of new Spnego(bytes) does not reach it. */
	@Test
	public void gssTokenOfAJdkApReqIsReadBackByteForByte() throws Exception {
		byte[] apReq = new KrbApReq(service, false, false, false, null).getMessage();
		byte[] oid = new DERObjectIdentifier("1.2.840.113554.1.2.2").getEncoded();
		byte[] body = new byte[oid.length + 2 + apReq.length];
		System.arraycopy(oid, 0, body, 0, oid.length);
		body[oid.length] = 1;
		System.arraycopy(apReq, 0, body, oid.length + 2, apReq.length);
		byte[] gss = new DERUnknownTag(0x60, body).getEncoded();

		Spnego spnego = new Spnego(gss);
		assertTrue(spnego.isNegTokenInit());
		assertEquals("1.2.840.113554.1.2.2", spnego.getInnerContextTokenOID());
		assertArrayEquals(apReq, spnego.getApReq());
		assertArrayEquals(gss, spnego.getInnerContextToken());

		// AP-REQ tag [APPLICATION 14] changed to 15
		gss[gss.length - apReq.length] = 0x6f;
		try {
			new GssToken(new Asn1Reader(gss));
			fail("changed AP-REQ read");
		} catch (IOException expected) {
		}
		try {
			new Spnego(gss);
			fail("SPNEGO path passed the licence check");
		} catch (RuntimeException e) {
			assertLicenceRefusal(e);
		}
	}

	static void assertLicenceRefusal(RuntimeException e) {
		// thrown by checkUser, or by the licence loading of the first getInstance in this JVM
		assertEquals("dk.melnovex.spnego.utils.spnego_LicenseManager", e.getStackTrace()[0].getClassName());
	}

	@Test
	public void decryptedTicketPartIsRead() throws Exception {
		EncryptedData encPart = service.getTicket().encPart;
		EncryptionKey[] keys = EncryptionKey.acquireSecretKeys(new PrincipalName("HTTP/localhost@LOCALHOST"), keytab);
		byte[] plain = encPart.reset(encPart.decrypt(EncryptionKey.findKey(encPart.getEType(), keys), 2));

		assertNull(new EncTicketPart(plain).authorizationData);
	}

	@Test
	public void ticketFieldsAndKeysReEncodeToTheJdkEncoding() throws Exception {
		Ticket ticket = service.getTicket();
		byte[] b = ticket.sname.getRealm().asn1Encode();
		assertArrayEquals(b, new RealmAsn1(new Asn1Reader(b)).encode());
		b = ticket.sname.asn1Encode();
		assertArrayEquals(b, new PrincipalNameAsn1(b).encode());
		b = ticket.encPart.asn1Encode();
		assertArrayEquals(b, new EncryptedDataAsn1(new Asn1Reader(b)).encode());
		b = service.getTicketFlags().asn1Encode();
		assertArrayEquals(b, new TicketFlags(b).getEncoded());

		b = service.getSessionKey().asn1Encode();
		assertArrayEquals(b, new EncryptionKeyData(b).encodeAsn1());
		KerberosKey key = new KerberosKey(new KerberosPrincipal("alice@LOCALHOST"), "Alice123".toCharArray(), "AES128");
		EncryptionKeyData data = new EncryptionKeyData(key);
		assertArrayEquals(new EncryptionKey(key.getKeyType(), key.getEncoded()).asn1Encode(), data.encodeAsn1());
		assertArrayEquals(data.encodeAsn1(), data.toSunEncryptionKey().asn1Encode());
	}
}
