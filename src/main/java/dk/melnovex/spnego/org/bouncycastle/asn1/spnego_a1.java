package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.IOException;

/** A pre-encoded object: a the tag byte, b the contents; b() gives the encoding. */
public class spnego_a1 extends spnego_n {

	public int a;

	public byte[] b;

	private byte[] encoding;

	/** Keeps the encoding exactly as given. */
	public spnego_a1(byte[] encoding) throws IOException {
		spnego_j r = new spnego_j(encoding);
		this.a = r.read();
		this.b = r.contents();
		this.encoding = encoding;
	}

	/** Builds tag, length and contents. */
	public spnego_a1(int tag, byte[] contents) {
		this.a = tag & 0xff;
		this.b = contents;
		this.encoding = encode(tag, contents);
	}

	public byte[] b() {
		return encoding;
	}
}
