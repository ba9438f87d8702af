package dk.melnovex.spnego.org.bouncycastle.asn1;

/** An explicitly tagged context object [a] holding one inner object d(). */
public abstract class spnego_ai extends spnego_n {

	public int a;

	spnego_m obj;

	spnego_ai(int a, spnego_m obj) {
		this.a = a;
		this.obj = obj;
	}

	public spnego_m d() {
		return obj;
	}

	public byte[] b() {
		return encode(0xa0 | a, obj.b());
	}
}
