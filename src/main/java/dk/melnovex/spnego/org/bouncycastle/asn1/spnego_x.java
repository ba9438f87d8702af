package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/** A SEQUENCE of objects: e() size, a(i) element, d() the elements in order. */
public abstract class spnego_x extends spnego_n {

	spnego_m[] v;

	spnego_x(spnego_m[] v) {
		this.v = v;
	}

	public static spnego_x a(Object o) {
		return (spnego_x)o;
	}

	public int e() {
		return v.length;
	}

	public spnego_m a(int i) {
		return v[i];
	}

	public Enumeration<spnego_m> d() {
		return Collections.enumeration(Arrays.asList(v));
	}

	public byte[] b() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < v.length; i++) {
			byte[] e = v[i].b();
			out.write(e, 0, e.length);
		}
		return encode(0x30, out.toByteArray());
	}
}
