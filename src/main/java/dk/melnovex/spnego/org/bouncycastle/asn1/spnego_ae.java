package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER OCTET STRING (tag 0x04) over the given octets. */
public class spnego_ae extends spnego_af {

	public spnego_ae(byte[] v) {
		super(v);
	}
}
