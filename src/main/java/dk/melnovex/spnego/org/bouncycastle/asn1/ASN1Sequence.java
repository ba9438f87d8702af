package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/** A SEQUENCE of objects: size() its length, getObjectAt(i) an element, getObjects() the elements in order. */
public abstract class ASN1Sequence extends ASN1Object {

	DERObject[] objects;

	ASN1Sequence(DERObject[] objects) {
		this.objects = objects;
	}

	public static ASN1Sequence getInstance(Object o) {
		return (ASN1Sequence)o;
	}

	public int size() {
		return objects.length;
	}

	public DERObject getObjectAt(int i) {
		return objects[i];
	}

	public Enumeration<DERObject> getObjects() {
		return Collections.enumeration(Arrays.asList(objects));
	}

	public byte[] getEncoded() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < objects.length; i++) {
			byte[] e = objects[i].getEncoded();
			out.write(e, 0, e.length);
		}
		return encode(0x30, out.toByteArray());
	}
}
