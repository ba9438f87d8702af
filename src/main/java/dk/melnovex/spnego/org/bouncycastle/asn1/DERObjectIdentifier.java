package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayOutputStream;

/** OBJECT IDENTIFIER; identifier and toString() give the dotted form. */
public class DERObjectIdentifier extends ASN1Object {

	public String identifier;

	public DERObjectIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/** Decodes the contents: base-128 arcs, the first one holding 40 * arc1 + arc2. */
	DERObjectIdentifier(byte[] c) {
		StringBuffer s = new StringBuffer();
		long v = 0;
		for (int i = 0; i < c.length; i++) {
			v = (v << 7) | (c[i] & 0x7f);
			if ((c[i] & 0x80) != 0) continue;
			if (s.length() == 0) {
				long first = v < 80 ? v / 40 : 2;
				s.append(first).append('.').append(v - first * 40);
			} else {
				s.append('.').append(v);
			}
			v = 0;
		}
		this.identifier = s.toString();
	}

	public static DERObjectIdentifier getInstance(Object o) {
		return (DERObjectIdentifier)o;
	}

	public String toString() {
		return identifier;
	}

	public byte[] getEncoded() {
		String[] arcs = identifier.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long v = Long.parseLong(arcs[i]);
			if (i == 1) v += Long.parseLong(arcs[0]) * 40;
			int n = 0;
			for (long t = v; (t >>>= 7) != 0; ) n++;
			for (; n > 0; n--) out.write((int)(v >>> (7 * n)) & 0x7f | 0x80);
			out.write((int)v & 0x7f);
		}
		return encode(0x06, out.toByteArray());
	}
}
