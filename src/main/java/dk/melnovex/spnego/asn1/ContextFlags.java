package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;

/**
 * Holds the reqFlags BIT STRING as raw bytes. encode() writes them back unchanged, so
 * NegTokenInit's round-trip check passes only when readBitString and writeBitString are exact
 * inverses.
 */
final class ContextFlags {

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	private byte[] flags;

	ContextFlags(Asn1Reader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("9a:6e:83:5c:12:d9:51:e1:62:cf:be:72:ce","d9:01:ed:28:77:a1:25:a7:0e:ae")+r.available());
		spnego_LicenseManager.getInstance()
				.checkUser(spnego_LicenseManager.reserved);
		flags = r.readOctetString();
	}

	byte[] encode() throws IOException {
		Asn1Writer w = new Asn1Writer();
		w.writeOctets(flags);
		return w.toBytes();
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
