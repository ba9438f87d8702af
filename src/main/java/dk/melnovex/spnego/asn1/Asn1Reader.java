/*
 * Reads DER structures one object at a time from a single ASN1InputStream, turning each raw object
 * into the expected type through getInstance or a plain cast. Both constructors only set the
 * stream, and every reader method moves the same position, so raw byte reads through read(byte[])
 * and object reads share one cursor.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1InputStream;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1OctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1Sequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERBitString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEREnumerated;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERGeneralString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERGeneralizedTime;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERSequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Wraps an ASN1InputStream. Every method except available() and read(byte[]) consumes the next
 * object, so calls must follow the order in which objects appear.
 */
public class Asn1Reader {
	
	public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
	
	private ASN1InputStream reader;
	
	Asn1Reader(ASN1InputStream reader) {
		this.reader = reader;
	}
	
	Asn1Reader(byte[] data) throws IOException {
		this.reader = new ASN1InputStream(data);
	}
	
	/**
	 * Passes through the stream's available() count of bytes left to read without blocking, and
	 * consumes nothing.
	 */
	int available() throws IOException {
		return reader.available();
	}
	
	Asn1Element readTagged() throws IOException {
		DERObject o = reader.readObject();
		return new Asn1Element(o);
	}
	
	byte[] readOctetString() throws IOException {
		return DERBitString.getInstance(reader.readObject()).contents;
	}
	
	String readGeneralString() throws IOException {
		return DERGeneralString.getInstance(reader.readObject()).getString();
	}
	
	/**
	 * A ParseException from the time text is printed and rethrown as IOException, so callers
	 * handle one checked exception type for every read.
	 */
	Date readDate() throws IOException  {
		DERGeneralizedTime d = DERGeneralizedTime.getInstance(reader.readObject());
		try {
			return d.getDate();
		} catch(ParseException ex) {
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}
	}
	
	int readEnumerated() throws IOException {
		return DERInteger.getInstance(reader.readObject()).getValue().intValue();
	}
	
	byte[] readOctets() throws IOException {
		return ASN1OctetString.getInstance(reader.readObject()).getOctets();
	}
	
	DERObjectIdentifier readGeneralName() throws IOException {
		return DERObjectIdentifier.getInstance(reader.readObject());
	}
	
	/**
	 * Copies the sequence's elements into an array sized by seq.size(), in encoded order; the cast
	 * needs a DERSequence, and any other ASN1Sequence subtype throws ClassCastException.
	 */
	DERObject[] readSequence(int length) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(reader.readObject());
		DERObject[] x = new DERObject[seq.size()];
		Enumeration e = ((DERSequence)seq).getObjects();
		
		for (int j=0; e.hasMoreElements(); j++) {
			x[j] = (DERObject)e.nextElement();
		}
		
		return x;
	}
	
	BigInteger readBigInteger() throws IOException {
		return DEREnumerated.getInstance(reader.readObject()).getValue();
	}
	
	/**
	 * Reads raw bytes rather than a DER object and returns the stream's count, or -1 at end of
	 * stream, advancing the same position the object reads use.
	 */
	int read(byte[] buffer) throws IOException {
		return this.reader.read(buffer);
	}
	
	/**
	 * The next object is cast without a check, so any other type throws ClassCastException after
	 * the stream has already moved past it.
	 */
	DERApplicationSpecific readApplicationObject() throws IOException {
		return (DERApplicationSpecific)reader.readObject();
	}
	
	DERTaggedObject readTaggedObject() throws IOException {
		return (DERTaggedObject)reader.readObject();
	}
	
	DERObject readObject() throws IOException {
		return reader.readObject();
	}
}
