package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER-encodable ASN.1 object. */
public abstract class spnego_n extends spnego_m {
}
