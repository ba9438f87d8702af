package dk.melnovex.spnego.org.bouncycastle.asn1;

/** OCTET STRING; d() gives the octets. */
public abstract class spnego_af extends spnego_n {

	byte[] v;

	spnego_af(byte[] v) {
		this.v = v;
	}

	public static spnego_af a(Object o) {
		return (spnego_af)o;
	}

	public byte[] d() {
		return v;
	}

	public byte[] b() {
		return encode(0x04, v);
	}
}
