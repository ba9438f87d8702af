package dk.melnovex.spnego.org.bouncycastle.asn1;

/** BIT STRING kept as its raw contents (unused-bits byte first) in contents, so it re-encodes to its input. */
public class DERBitString extends ASN1Object {

	public byte[] contents;

	public DERBitString(byte[] contents) {
		this.contents = contents;
	}

	public static DERBitString getInstance(Object o) {
		return (DERBitString)o;
	}

	public byte[] getEncoded() {
		return encode(0x03, contents);
	}
}
