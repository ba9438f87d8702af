package dk.melnovex.spnego.org.bouncycastle.asn1;

/** Explicit context tag [a], encoded constructed as 0xa0|a around the inner object. */
public class spnego_ah extends spnego_ai {

	public spnego_ah(int a, spnego_m obj) {
		super(a, obj);
	}
}
