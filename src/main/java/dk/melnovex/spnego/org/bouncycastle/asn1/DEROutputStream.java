package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An OutputStream that also writes ASN.1 objects in their DER encoding. */
public class DEROutputStream extends FilterOutputStream {

	public DEROutputStream(OutputStream out) {
		super(out);
	}

	public void writeObject(DERObject obj) throws IOException {
		write(obj.getEncoded());
	}
}
