package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.math.BigInteger;

/** INTEGER, kept as its two's-complement contents; d() gives the value. */
public class spnego_al extends spnego_n {

	private byte[] v;

	public spnego_al(int i) {
		this(BigInteger.valueOf(i).toByteArray());
	}

	spnego_al(byte[] v) {
		this.v = v;
	}

	public static spnego_al a(Object o) {
		return (spnego_al)o;
	}

	public BigInteger d() {
		return new BigInteger(v);
	}

	public byte[] b() {
		return encode(0x02, v);
	}
}
