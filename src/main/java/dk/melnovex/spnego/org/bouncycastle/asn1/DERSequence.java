package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER SEQUENCE (tag 0x30) built from its elements in array order. */
public class DERSequence extends ASN1Sequence {

	public DERSequence(DERObject[] objects) {
		super(objects);
	}
}
