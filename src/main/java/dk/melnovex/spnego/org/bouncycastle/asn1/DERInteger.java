package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.math.BigInteger;

/** INTEGER, kept as its two's-complement contents; getValue() gives the value. */
public class DERInteger extends ASN1Object {

	private byte[] contents;

	public DERInteger(int i) {
		this(BigInteger.valueOf(i).toByteArray());
	}

	DERInteger(byte[] contents) {
		this.contents = contents;
	}

	public static DERInteger getInstance(Object o) {
		return (DERInteger)o;
	}

	public BigInteger getValue() {
		return new BigInteger(contents);
	}

	public byte[] getEncoded() {
		return encode(0x02, contents);
	}
}
