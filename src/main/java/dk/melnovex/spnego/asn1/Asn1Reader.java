package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_a0;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_af;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_ah;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_aj;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_al;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_am;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_an;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_ao;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_aw;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_j;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_m;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_w;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_x;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Wraps a spnego_j stream. Every method except available() and read(byte[]) consumes the next
 * object, so calls must follow the order in which objects appear.
 */
public class Asn1Reader {
	
	public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
	
	private spnego_j reader;
	
	Asn1Reader(spnego_j reader) {
		this.reader = reader;
	}
	
	Asn1Reader(byte[] data) throws IOException {
		this.reader = new spnego_j(data);
	}
	
	int available() throws IOException {
		return reader.available();
	}
	
	Asn1Element readTagged() throws IOException {
		spnego_m o = reader.readObject();
		return new Asn1Element(o);
	}
	
	byte[] readOctetString() throws IOException {
		return spnego_ao.a(reader.readObject()).b;
	}
	
	String readGeneralString() throws IOException {
		return spnego_aw.a(reader.readObject()).e();
	}
	
	/**
	 * A date that cannot be parsed is printed and then rethrown as IOException.
	 */
	Date readDate() throws IOException  {
		spnego_a0 d = spnego_a0.a(reader.readObject());
		try {
			return d.e();
		} catch(ParseException ex) {
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}
	}
	
	int readEnumerated() throws IOException {
		return spnego_al.a(reader.readObject()).d().intValue();
	}
	
	byte[] readOctets() throws IOException {
		return spnego_af.a(reader.readObject()).d();
	}
	
	spnego_an readGeneralName() throws IOException {
		return spnego_an.a(reader.readObject());
	}
	
	/**
	 * Returns the elements in the order the enumeration yields them.
	 */
	spnego_m[] readSequence(int length) throws IOException {
		spnego_x seq = spnego_x.a(reader.readObject());
		spnego_m[] x = new spnego_m[seq.e()];
		Enumeration e = ((spnego_w)seq).d();
		
		for (int j=0; e.hasMoreElements(); j++) {
			x[j] = (spnego_m)e.nextElement();
		}
		
		return x;
	}
	
	BigInteger readBigInteger() throws IOException {
		return spnego_am.a(reader.readObject()).d();
	}
	
	int read(byte[] buffer) throws IOException {
		return this.reader.read(buffer);
	}
	
	/**
	 * Casts without a check, so an object of another type surfaces as ClassCastException rather
	 * than IOException.
	 */
	spnego_aj readApplicationObject() throws IOException {
		return (spnego_aj)reader.readObject();
	}
	
	/**
	 * Casts without a check, so an object of another type surfaces as ClassCastException rather
	 * than IOException.
	 */
	spnego_ah readTaggedObject() throws IOException {
		return (spnego_ah)reader.readObject();
	}
	
	spnego_m readObject() throws IOException {
		return reader.readObject();
	}
}
