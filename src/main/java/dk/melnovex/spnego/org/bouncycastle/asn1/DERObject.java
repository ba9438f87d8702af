package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayOutputStream;

/** Any ASN.1 object; getEncoded() gives its DER encoding. */
public abstract class DERObject {

	public abstract byte[] getEncoded();

	/** Tag, definite length (short form below 128, else 0x80|count and big-endian bytes), contents. */
	static byte[] encode(int tag, byte[] contents) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = contents.length;
		if (len > 127) {
			int size = 1;
			for (int v = len; (v >>>= 8) != 0; ) size++;
			out.write(0x80 | size);
			for (int i = (size - 1) * 8; i >= 0; i -= 8) out.write(len >> i);
		} else {
			out.write(len);
		}
		out.write(contents, 0, len);
		return out.toByteArray();
	}
}
