package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.StringDecoder;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.Guard;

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
	InitialContextToken(DerReader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(StringDecoder.decode("63:ef:ca:25:3b:a7:0d:ca:ef:e6","2e:8a:a9:4d:6f:c8:66:af:81:c5")+r.describe());
		Guard.getInstance()
				.check(Guard.reserved);		
		byte[] ic = r.readOctetString();
		// 0x60 is the DER constructed [APPLICATION 0] tag that opens a GSS-API initial context
		// token. An empty octet string fails here with an array index exception, not an
		// IOException.
		if (ic[0] != 0x60)
			throw new IOException("not a valid InitialContextToken");
		inner = new GssToken(new DerReader(ic));
		// Re-encoding must give back the input bytes exactly, so any extra or non-canonical
		// content is rejected.
		if (!Spnego.compare(ic, inner.encode()))
			throw new IOException("InitialContextToken failed integrity checking");
	}

	byte[] encode() throws IOException {
		DerWriter x = new DerWriter();
		x.write(inner.encode());
		DerWriter y = new DerWriter();
		// Wraps the inner token in an OCTET STRING, matching what the DerReader constructor reads.
		y.writeOctetString(x.toByteArray());		
		byte[] xxx = y.toByteArray();
		if(log.isDebugEnabled()) log.debug(StringDecoder.decode("d4:4e:22:61:24:ca:5c:0f:16:92:b3:01:1d:7b:2c:cb","99:2b:41:09:70:a5:37:6a:78:b8")+HexDump.xdump(xxx));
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
