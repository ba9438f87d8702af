package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Reads DER objects one after another from a byte array; read(byte[]) takes raw bytes between them. */
public class spnego_j extends ByteArrayInputStream {

	public spnego_j(byte[] data) {
		super(data);
	}

	/** Returns the next object, or null at the end of the data. Unknown tags come back as spnego_a1. */
	public spnego_m readObject() throws IOException {
		int tag = read();
		if (tag < 0) return null;
		byte[] c = contents();
		switch (tag) {
		case 0x02: return new spnego_al(c);
		case 0x03: return new spnego_ao(c);
		case 0x04: return new spnego_ae(c);
		case 0x06: return new spnego_an(c);
		case 0x0a: return new spnego_am(c);
		case 0x18: return new spnego_a0(new String(c, StandardCharsets.ISO_8859_1));
		case 0x1b: return new spnego_aw(new String(c, StandardCharsets.ISO_8859_1));
		case 0x30:
			Vector<spnego_m> v = new Vector<spnego_m>();
			for (spnego_j r = new spnego_j(c); r.available() > 0; ) v.addElement(r.readObject());
			spnego_m[] x = new spnego_m[v.size()];
			v.copyInto(x);
			return new spnego_w(x);
		}
		if (tag >= 0xa0 && tag <= 0xbf) return new spnego_ah(tag & 0x1f, new spnego_j(c).readObject());
		if (tag >= 0x60 && tag <= 0x7f) return new spnego_aj(tag, c);
		return new spnego_a1(tag, c);
	}

	/** Reads a definite length (short or long form) and then that many content bytes. */
	byte[] contents() throws IOException {
		int len = read();
		if (len == 0x80) throw new IOException("indefinite length is not DER");
		if (len > 0x80) {
			int n = len & 0x7f;
			for (len = 0; n > 0; n--) len = (len << 8) | read();
		}
		if (len < 0 || len > available()) throw new EOFException("truncated DER object");
		byte[] c = new byte[len];
		read(c, 0, len);
		return c;
	}
}
