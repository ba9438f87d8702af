package dk.melnovex.spnego.org.bouncycastle.asn1;

/** An [APPLICATION n] object: getApplicationTag() the number n, contents the contents. */
public class DERApplicationSpecific extends ASN1Object {

	private int tag;

	public byte[] contents;

	DERApplicationSpecific(int tag, byte[] contents) {
		this.tag = tag;
		this.contents = contents;
	}

	public int getApplicationTag() {
		return tag & 0x1f;
	}

	public byte[] getEncoded() {
		return encode(tag, contents);
	}
}
