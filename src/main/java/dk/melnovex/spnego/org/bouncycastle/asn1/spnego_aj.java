package dk.melnovex.spnego.org.bouncycastle.asn1;

/** An [APPLICATION n] object: e() the number n, b the contents. */
public class spnego_aj extends spnego_n {

	private int tag;

	public byte[] b;

	spnego_aj(int tag, byte[] b) {
		this.tag = tag;
		this.b = b;
	}

	public int e() {
		return tag & 0x1f;
	}

	public byte[] b() {
		return encode(tag, b);
	}
}
