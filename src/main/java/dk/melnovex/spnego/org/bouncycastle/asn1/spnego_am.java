package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.math.BigInteger;

/** ENUMERATED, kept as its two's-complement contents; d() gives the value. */
public class spnego_am extends spnego_n {

	private byte[] v;

	spnego_am(byte[] v) {
		this.v = v;
	}

	public static spnego_am a(Object o) {
		return (spnego_am)o;
	}

	public BigInteger d() {
		return new BigInteger(v);
	}

	public byte[] b() {
		return encode(0x0a, v);
	}
}
