package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER OCTET STRING (tag 0x04) over the given octets. */
public class DEROctetString extends ASN1OctetString {

	public DEROctetString(byte[] octets) {
		super(octets);
	}
}
