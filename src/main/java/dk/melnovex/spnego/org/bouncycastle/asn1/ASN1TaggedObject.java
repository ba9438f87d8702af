package dk.melnovex.spnego.org.bouncycastle.asn1;

/** An explicitly tagged context object [tagNo] holding one inner object getObject(). */
public abstract class ASN1TaggedObject extends ASN1Object {

	public int tagNo;

	DERObject obj;

	ASN1TaggedObject(int tagNo, DERObject obj) {
		this.tagNo = tagNo;
		this.obj = obj;
	}

	public DERObject getObject() {
		return obj;
	}

	public byte[] getEncoded() {
		return encode(0xa0 | tagNo, obj.getEncoded());
	}
}
