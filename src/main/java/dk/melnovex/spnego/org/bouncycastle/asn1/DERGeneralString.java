package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.nio.charset.StandardCharsets;

/** GeneralString, one byte per character; getString() gives the string. */
public class DERGeneralString extends ASN1Object {

	private String string;

	public DERGeneralString(String string) {
		this.string = string;
	}

	public static DERGeneralString getInstance(Object o) {
		return (DERGeneralString)o;
	}

	public String getString() {
		return string;
	}

	public byte[] getEncoded() {
		return encode(0x1b, string.getBytes(StandardCharsets.ISO_8859_1));
	}
}
