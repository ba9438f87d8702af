package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

/**
 * Holds the mechListMIC octets as raw bytes. Nothing in this class verifies them.
 */
final class MechListMIC {

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	private byte[] mic;

	MechListMIC(Asn1Reader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("ca:6c:8a:62:b9:c1:98:67:ff:c5:c4:2a","87:09:e9:0a:f5:a8:eb:13:b2:8c")+r.available());
		mic = r.readOctets();		
	}

	byte[] encode() throws IOException {
		Asn1Writer w = new Asn1Writer();
		// Writes the same octets back as an OCTET STRING, so parsing and then encoding reproduces
		// the input that NegTokenInit compares against.
		w.writeGeneralOctets(mic);
		byte[] xxx = w.toBytes();
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("de:40:54:e6:78:55:21:c9:d4:05:d0:0f:1d:a4:68:4e:0e:d3","93:25:37:8e:34:3c:52:bd:99:4c")+HexDump.xdump(xxx));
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
