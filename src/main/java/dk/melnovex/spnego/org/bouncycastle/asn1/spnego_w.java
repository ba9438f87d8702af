package dk.melnovex.spnego.org.bouncycastle.asn1;

/** A DER SEQUENCE (tag 0x30) built from its elements in array order. */
public class spnego_w extends spnego_x {

	public spnego_w(spnego_m[] v) {
		super(v);
	}
}
