package dk.melnovex.spnego.crypto;

import static org.junit.Assert.*;

import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlSignatureUtilTest {

	static File dir, store;
	static final char[] PW = "secret".toCharArray();

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(Arrays.asList(args));
		cmd.addAll(Arrays.asList("-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret"));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/** ca (keyCertSign, cRLSign), user signed by ca (digitalSignature, nonRepudiation), plain (no key usage). */
	@BeforeClass
	public static void makeStore() throws Exception {
		dir = Files.createTempDirectory("xmlsig").toFile();
		store = new File(dir, "store.p12");
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=ca, O=Smith & Sons", "-ext", "bc:c", "-ext", "KU=keyCertSign,cRLSign");
		keytool("-genkeypair", "-alias", "user", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=user, O=Smith & Sons");
		keytool("-certreq", "-alias", "user", "-file", "req.pem");
		keytool("-gencert", "-alias", "ca", "-infile", "req.pem", "-outfile", "user.pem", "-ext", "KU=digitalSignature,nonRepudiation");
		keytool("-importcert", "-alias", "user", "-file", "user.pem");
		keytool("-genkeypair", "-alias", "plain", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=plain");
	}

	@AfterClass
	public static void removeStore() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	static String between(String doc, String begin, String end) {
		return XmlUtils.substringBetween(begin, doc, end, true);
	}

	@Test
	public void signedDocumentsVerifyWithTheCertificate() throws Exception {
		KeyStore ks = XmlSignatureUtil.loadKeyStore(store, PW);
		Certificate[] chain = XmlSignatureUtil.getLongestCertificateChain(ks);
		assertEquals(2, chain.length);
		assertEquals(ks.getCertificate("user"), chain[0]);
		PrivateKey key = XmlSignatureUtil.getPrivateKey(ks, "user", PW);
		String[] docs = {
			XmlSignatureUtil.signSsoDocument(chain, key, null, "1234567890", null),
			XmlSignatureUtil.signLogonDocument(chain, "1234567890", key, null),
			XmlSignatureUtil.signActionDocument(chain, "1234567890", key, "<pay>10 & 20</pay>", new Properties()) };
		String[] actions = { "sso", "logon", "sign" };
		for (int i = 0; i < docs.length; i++) {
			String signedInfo = between(docs[i], "<SignedInfo>", "</SignedInfo>");
			String object = between(docs[i], "<Object ID=\"SignedInfo\">", "</Object>");
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(object.getBytes("UTF-8"));
			assertEquals(new String(Base64.encode(digest)), XmlUtils.substringBetween("<DigestValue>", signedInfo, "</DigestValue>", false));
			Signature v = Signature.getInstance("SHA1withRSA");
			v.initVerify(chain[0].getPublicKey());
			v.update(signedInfo.getBytes("UTF-8"));
			assertTrue(v.verify(Base64.decode(XmlUtils.substringBetween("<SignatureValue>", docs[i], "</SignatureValue>", false).getBytes())));
			Properties p = XmlUtils.parseNameValues(object, false);
			assertEquals(actions[i], p.getProperty("action"));
			assertEquals("1234567890", p.getProperty("cpr-cvr"));
			// well-formed, and the key info names the signer's certificate
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(docs[i])));
			X509Certificate user = (X509Certificate) chain[0];
			assertEquals(user.getIssuerDN().getName(), dom.getElementsByTagName("X509IssuerName").item(0).getTextContent());
			assertEquals(user.getSubjectDN().getName(), dom.getElementsByTagName("X509SubjectName").item(0).getTextContent());
			assertEquals(user.getSerialNumber().toString(), dom.getElementsByTagName("X509SerialNumber").item(0).getTextContent());
			assertEquals(new String(Base64.encode(user.getExtensionValue("2.5.29.14"))), dom.getElementsByTagName("X509SKI").item(0).getTextContent());
		}
		assertEquals("<pay>10 & 20</pay>", new String(Base64.decode(XmlSignatureUtil.unescapeXml(
				XmlUtils.parseNameValues(docs[2], false).getProperty("signtext")).getBytes()), "UTF-8"));
	}

	@Test
	public void aliasesChainsAndKeyUsage() throws Exception {
		KeyStore ks = XmlSignatureUtil.loadKeyStore(store, PW);
		assertEquals(3, XmlSignatureUtil.getAliases(ks).length);
		X509Certificate user = (X509Certificate) ks.getCertificate("user");
		X509Certificate ca = (X509Certificate) ks.getCertificate("ca");
		X509Certificate plain = (X509Certificate) ks.getCertificate("plain");
		assertTrue(XmlSignatureUtil.hasDigitalSignatureUsage(user));
		assertFalse(XmlSignatureUtil.hasDigitalSignatureUsage(ca));
		assertFalse(XmlSignatureUtil.hasDigitalSignatureUsage(plain));
		assertEquals("digitalSignature  nonRepudiation", XmlSignatureUtil.describeKeyUsage(user));
		assertEquals("cRLSign  keyCertSign", XmlSignatureUtil.describeKeyUsage(ca));
		assertEquals("no key usage defined for certificate", XmlSignatureUtil.describeKeyUsage(plain));

		// trusted certificate entries are skipped as first key alias and have no chain
		KeyStore mixed = KeyStore.getInstance("PKCS12");
		mixed.load(null, null);
		mixed.setCertificateEntry("trusted", ca);
		assertNull(XmlSignatureUtil.getFirstKeyAlias(mixed));
		assertNull(XmlSignatureUtil.getLongestCertificateChain(mixed));
		mixed.setKeyEntry("key", ks.getKey("plain", PW), PW, ks.getCertificateChain("plain"));
		assertEquals("key", XmlSignatureUtil.getFirstKeyAlias(mixed));
		assertEquals(1, XmlSignatureUtil.getLongestCertificateChain(mixed).length);
	}

	@Test
	public void signAndVerify() throws Exception {
		KeyStore ks = XmlSignatureUtil.loadKeyStore(store, PW);
		byte[] data = "data".getBytes();
		byte[] sig = XmlSignatureUtil.sign(data, XmlSignatureUtil.getPrivateKey(ks, "user", PW));
		assertTrue(XmlSignatureUtil.verify(sig, data, ks.getCertificate("user").getPublicKey()));
		assertFalse(XmlSignatureUtil.verify(sig, "datA".getBytes(), ks.getCertificate("user").getPublicKey()));
		assertFalse(XmlSignatureUtil.verify(sig, data, ks.getCertificate("plain").getPublicKey()));
	}

	@Test
	public void escapeXmlBothWays() {
		String plain = "<a href=\"x\">Tom & 'Jerry'</a>";
		String escaped = "&lt;a href=&quot;x&quot;&gt;Tom &amp; &apos;Jerry&apos;&lt;/a&gt;";
		assertEquals(escaped, XmlSignatureUtil.escapeXml(plain));
		assertEquals(plain, XmlSignatureUtil.unescapeXml(escaped));
		// &amp; is undone last, so an escaped entity comes back as the entity text
		assertEquals("&lt;", XmlSignatureUtil.unescapeXml("&amp;lt;"));
	}

	@Test
	public void rewriteKeyStoreUnderNewPassword() throws Exception {
		// a store of one key entry and its chain: BC lists the CA certificate as an alias of its own, with no key
		KeyStore ks = XmlSignatureUtil.loadKeyStore(store, PW);
		KeyStore single = KeyStore.getInstance("PKCS12");
		single.load(null, null);
		single.setKeyEntry("user", ks.getKey("user", PW), PW, ks.getCertificateChain("user"));
		File copy = new File(dir, "single.p12");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			single.store(out, PW);
		}
		Security.addProvider(new BouncyCastleProvider());
		try {
			XmlSignatureUtil.rewriteKeyStore(copy.getPath(), "secret", "changed");
		} finally {
			Security.removeProvider("BC");
		}
		try {
			XmlSignatureUtil.loadKeyStore(copy, PW);
			fail("old password accepted");
		} catch (IOException expected) {
		}
		ks = XmlSignatureUtil.loadKeyStore(copy, "changed".toCharArray());
		assertEquals("user", XmlSignatureUtil.getFirstKeyAlias(ks));
		assertArrayEquals(single.getCertificateChain("user"), ks.getCertificateChain("user"));
		byte[] sig = XmlSignatureUtil.sign("x".getBytes(), XmlSignatureUtil.getPrivateKey(ks, "user", "changed".toCharArray()));
		assertTrue(XmlSignatureUtil.verify(sig, "x".getBytes(), single.getCertificate("user").getPublicKey()));
	}
}
