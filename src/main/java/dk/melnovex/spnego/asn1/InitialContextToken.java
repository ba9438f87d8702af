package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;

/**
 * Wraps a GssToken that is carried inside an OCTET STRING.
 */
final class InitialContextToken {

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	public GssToken inner;

	InitialContextToken(GssToken inner) {
		this.inner = inner;
	}

	// InitialContextToken ::=
	// GssToken(InitialContextToken)
	InitialContextToken(Asn1Reader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("63:ef:ca:25:3b:a7:0d:ca:ef:e6","2e:8a:a9:4d:6f:c8:66:af:81:c5")+r.available());
		spnego_LicenseManager.getInstance()
				.checkUser(spnego_LicenseManager.reserved);		
		byte[] ic = r.readOctets();
		// 0x60 is the DER constructed [APPLICATION 0] tag that opens a GSS-API initial context
		// token. An empty octet string fails here with an array index exception, not an
		// IOException.
		if (ic[0] != 0x60)
			throw new IOException("not a valid InitialContextToken");
		inner = new GssToken(new Asn1Reader(ic));
		// Re-encoding must give back the input bytes exactly, so any extra or non-canonical
		// content is rejected.
		if (!Spnego.compare(ic, inner.encode()))
			throw new IOException("InitialContextToken failed integrity checking");
	}

	byte[] encode() throws IOException {
		Asn1Writer x = new Asn1Writer();
		x.writeRaw(inner.encode());
		Asn1Writer y = new Asn1Writer();
		// Wraps the inner token in an OCTET STRING, matching what the Asn1Reader constructor reads.
		y.writeGeneralOctets(x.toBytes());		
		byte[] xxx = y.toBytes();
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("d4:4e:22:61:24:ca:5c:0f:16:92:b3:01:1d:7b:2c:cb","99:2b:41:09:70:a5:37:6a:78:b8")+HexDump.xdump(xxx));
		return xxx;
	}

	public String toString() {
		try {
			byte[] encoded = encode();
			return new String(Base64.encode(encoded));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

}

/**
 * GSS-API initial context token: application [0] holding the mechanism OID and the inner token.
 */
final class GssToken {
	
	public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
	private Log log = LogFactory.getLog(getClass().getName());
	
	public String mechanismOid;
	public KerberosToken token;
	
	private  GssToken() {
	}
	
	/**
	 * Wraps an existing inner token with a fixed mechanismOid value, for encoding.
	 */
	GssToken(KerberosToken token) throws IOException {
		
		this.token = token;this.mechanismOid = XorCipher.decryptString(
				"ff:2e:a9:51:e2:56:8e:6d:ca:d1:fd:35:ae:4b:f4:53:90:71:d5:d2",
				"ce:00:9b:7f:da:62:be:43:fb:e0");
	}
	
	/**
	 * Expects an application object whose content is the mechanism OID followed by the inner
	 * token; encode writes them in the same order.
	 */
	GssToken(Asn1Reader reader) throws IOException {
		
		// The message is built only when debug logging is on.
		if (log.isDebugEnabled()) {
			log.debug(XorCipher.decryptString(
					"c0:aa:c1:76:7b:bf:cf:54:b3:52:fd:a1:d0:76:46:b1:c8:72:b2:1f",
					"89:c4:a8:02:12:de:a3:17:dc:3c")+reader.available());
		}
		final DERApplicationSpecific app = reader.readApplicationObject();
		
		// Any value other than zero aborts parsing.
		if (app.getApplicationTag() != 0) {
			throw new IOException(
					XorCipher.decryptString(
							"11:74:12:21:eb:e5:f5:79:90:33:1b:3b:2f:6f:e3:b1:ea:79:90:19:10:75:12:64:f2:b1:d7:77:97:3f:11",
							"7f:1b:66:01:8a:c5:83:18:fc:5a"));
		}
		final Asn1Reader app_reader = new Asn1Reader(app.contents);
		
		mechanismOid = app_reader.readGeneralName().toString();
		token = new KerberosToken(app_reader);
	}
	
	byte[] encode() throws IOException {
		Asn1Writer w = new Asn1Writer();
				Asn1Writer w2 = new Asn1Writer();
				
				w2.writeOid(new DERObjectIdentifier(mechanismOid));
				w2.writeRaw(token.encode());
				// 0x60 is 0x40 (application class) plus 0x20 (constructed) plus tag 0.
				w.writeTaggedNested((byte) 0x60, w2);
				return w.toBytes();
	}
	
	/**
	 * Base64 of encode(). An encoding failure is rethrown as an unchecked exception.
	 */
	public String toString() {
		try {
			return new String(Base64.encode(encode()));
		} catch(IOException ex ) {
			throw new RuntimeException(ex.toString());
		}
	}
}
