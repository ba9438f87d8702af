package dk.melnovex.spnego.org.bouncycastle.asn1;

/** BIT STRING kept as its raw contents (unused-bits byte first) in b, so it re-encodes to its input. */
public class spnego_ao extends spnego_n {

	public byte[] b;

	public spnego_ao(byte[] b) {
		this.b = b;
	}

	public static spnego_ao a(Object o) {
		return (spnego_ao)o;
	}

	public byte[] b() {
		return encode(0x03, b);
	}
}
