package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** GeneralizedTime (YYYYMMDDHHMMSSZ, UTC), kept as its text; getDate() gives the Date. */
public class DERGeneralizedTime extends ASN1Object {

	private String time;

	public DERGeneralizedTime(Date d) {
		this(format().format(d));
	}

	DERGeneralizedTime(String time) {
		this.time = time;
	}

	public static DERGeneralizedTime getInstance(Object o) {
		return (DERGeneralizedTime)o;
	}

	public Date getDate() throws ParseException {
		return format().parse(time);
	}

	public byte[] getEncoded() {
		return encode(0x18, time.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
