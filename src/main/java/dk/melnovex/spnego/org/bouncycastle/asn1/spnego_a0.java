package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** GeneralizedTime (YYYYMMDDHHMMSSZ, UTC), kept as its text; e() gives the Date. */
public class spnego_a0 extends spnego_n {

	private String s;

	public spnego_a0(Date d) {
		this(format().format(d));
	}

	spnego_a0(String s) {
		this.s = s;
	}

	public static spnego_a0 a(Object o) {
		return (spnego_a0)o;
	}

	public Date e() throws ParseException {
		return format().parse(s);
	}

	public byte[] b() {
		return encode(0x18, s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
