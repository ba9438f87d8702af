package dk.melnovex.spnego.org.bouncycastle.asn1;

/** OCTET STRING; getOctets() gives the octets. */
public abstract class ASN1OctetString extends ASN1Object {

	byte[] octets;

	ASN1OctetString(byte[] octets) {
		this.octets = octets;
	}

	public static ASN1OctetString getInstance(Object o) {
		return (ASN1OctetString)o;
	}

	public byte[] getOctets() {
		return octets;
	}

	public byte[] getEncoded() {
		return encode(0x04, octets);
	}
}
