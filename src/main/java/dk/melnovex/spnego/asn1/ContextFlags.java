package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.StringDecoder;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.Guard;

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

	ContextFlags(DerReader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(StringDecoder.decode("9a:6e:83:5c:12:d9:51:e1:62:cf:be:72:ce","d9:01:ed:28:77:a1:25:a7:0e:ae")+r.describe());
		Guard.getInstance()
				.check(Guard.reserved);
		flags = r.readBitString();
	}

	byte[] encode() throws IOException {
		DerWriter w = new DerWriter();
		w.writeBitString(flags);
		return w.toByteArray();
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
