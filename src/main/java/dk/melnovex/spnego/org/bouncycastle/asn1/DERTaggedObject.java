package dk.melnovex.spnego.org.bouncycastle.asn1;

/** Explicit context tag [tagNo], encoded constructed as 0xa0|tagNo around the inner object. */
public class DERTaggedObject extends ASN1TaggedObject {

	public DERTaggedObject(int tagNo, DERObject obj) {
		super(tagNo, obj);
	}
}
