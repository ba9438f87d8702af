package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.nio.charset.StandardCharsets;

/** GeneralString, one byte per character; e() gives the string. */
public class spnego_aw extends spnego_n {

	private String s;

	public spnego_aw(String s) {
		this.s = s;
	}

	public static spnego_aw a(Object o) {
		return (spnego_aw)o;
	}

	public String e() {
		return s;
	}

	public byte[] b() {
		return encode(0x1b, s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
