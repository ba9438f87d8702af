package dk.melnovex.spnego.org.bouncycastle.asn1;

import java.io.IOException;

/** A pre-encoded object: tag the tag byte, contents the contents; getEncoded() gives the encoding. */
public class DERUnknownTag extends ASN1Object {

	public int tag;

	public byte[] contents;

	private byte[] encoding;

	/** Keeps the encoding exactly as given. */
	public DERUnknownTag(byte[] encoding) throws IOException {
		ASN1InputStream r = new ASN1InputStream(encoding);
		this.tag = r.read();
		this.contents = r.contents();
		this.encoding = encoding;
	}

	/** Builds tag, length and contents. */
	public DERUnknownTag(int tag, byte[] contents) {
		this.tag = tag & 0xff;
		this.contents = contents;
		this.encoding = encode(tag, contents);
	}

	public byte[] getEncoded() {
		return encoding;
	}
}
