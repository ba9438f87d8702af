package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.math.BigInteger;

/** ENUMERATED, kept as its two's-complement contents; getValue() gives the value. */
public class DEREnumerated extends ASN1Object {

	private byte[] contents;

	DEREnumerated(byte[] contents) {
		this.contents = contents;
	}

	public static DEREnumerated getInstance(Object o) {
		return (DEREnumerated)o;
	}

	public BigInteger getValue() {
		return new BigInteger(contents);
	}

	public byte[] getEncoded() {
		return encode(0x0a, contents);
	}
}
