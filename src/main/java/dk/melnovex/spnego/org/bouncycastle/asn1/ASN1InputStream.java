package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Reads DER objects one after another from a byte array; read(byte[]) takes raw bytes between them. */
public class ASN1InputStream extends ByteArrayInputStream {

	public ASN1InputStream(byte[] data) {
		super(data);
	}

	/** Returns the next object, or null at the end of the data. Unknown tags come back as DERUnknownTag. */
	public DERObject readObject() throws IOException {
		int tag = read();
		if (tag < 0) return null;
		byte[] c = contents();
		switch (tag) {
		case 0x02: return new DERInteger(c);
		case 0x03: return new DERBitString(c);
		case 0x04: return new DEROctetString(c);
		case 0x06: return new DERObjectIdentifier(c);
		case 0x0a: return new DEREnumerated(c);
		case 0x18: return new DERGeneralizedTime(new String(c, StandardCharsets.ISO_8859_1));
		case 0x1b: return new DERGeneralString(new String(c, StandardCharsets.ISO_8859_1));
		case 0x30:
			Vector<DERObject> v = new Vector<DERObject>();
			for (ASN1InputStream r = new ASN1InputStream(c); r.available() > 0; ) v.addElement(r.readObject());
			DERObject[] x = new DERObject[v.size()];
			v.copyInto(x);
			return new DERSequence(x);
		}
		if (tag >= 0xa0 && tag <= 0xbf) return new DERTaggedObject(tag & 0x1f, new ASN1InputStream(c).readObject());
		if (tag >= 0x60 && tag <= 0x7f) return new DERApplicationSpecific(tag, c);
		return new DERUnknownTag(tag, c);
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
