package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER-encodable ASN.1 object. */
public abstract class ASN1Object extends DERObject {
}
