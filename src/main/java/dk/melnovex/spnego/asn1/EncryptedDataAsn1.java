package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1OctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

/**
 * Kerberos EncryptedData structure. It is parsed from DER and written back with the encryption
 * type, an optional kvno and the ciphertext.
 */
public class EncryptedDataAsn1 {

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	public static final int TAG_ETYPE = 0;
	public static final int TAG_KVNO = 1;
	public static final int TAG_CIPHER = 2;
	public static final int TAG_EXTRA = 3;
	
	public static final int ETYPE_RC4_HMAC = 23;
	public static final int ETYPE_RC4_HMAC_EXP = 24;

	int encryptionType = 0;
	/**
	 * -1 means the kvno is absent, and encode() leaves the field out for that value. A real kvno
	 * of -1 therefore cannot be written back.
	 */
	int kvno = -1;
	byte[] cipher;

	// asn1
	// EncryptedData ::= SEQUENCE {
	// etype[0] INTEGER, -- EncryptionType
	// kvno[1] INTEGER OPTIONAL,
	// cipher[2] OCTET STRING -- ciphertext
	// }
	void parse(Asn1Reader r) throws IOException {
		// Elements are matched by the TAG_ constants in any order. An unknown tag is logged and
		// skipped rather than rejected. A missing cipher field leaves cipher null.
		DERObject[] a = r.readSequence(3);
		for (int i = 0; i < a.length; i++) {
			switch (((DERTaggedObject) a[i]).tagNo) {
			case TAG_ETYPE:
				encryptionType = DERInteger.getInstance(
						((DERTaggedObject) a[i]).getObject()).getValue().intValue();
				if(log.isDebugEnabled()) log.debug("EncryptedData"+"***"+" encryptionType:"+encryptionType);
				break;
			case TAG_KVNO:
				kvno = DERInteger.getInstance(
						((DERTaggedObject) a[i]).getObject()).getValue().intValue();
				if(log.isDebugEnabled()) log.debug("EncryptedData"+"***"+" kvno:"+kvno);
				break;
			case TAG_CIPHER:
				cipher = ASN1OctetString.getInstance(((DERTaggedObject) a[i]).getObject()).getOctets();
				if(log.isDebugEnabled()) log.debug("EncryptedData"+"***"+" cipher\r\n"+HexDump.xdump(cipher));
				break;
			default:
				log.error("unknown tag:"+((DERTaggedObject) a[i]).tagNo);
				break;
			}
		}
	}

	EncryptedDataAsn1(Asn1Reader r) throws IOException {
		parse(r);
	}
	
	EncryptedDataAsn1(Asn1Element e) throws IOException {
		parse(e.getStream());
	}
	
	byte[] encode() throws IOException {
		int k = 0;
		// The array length must equal the number of fields added below: 2 without kvno, 3 with it.
		// Otherwise writeSequence receives an empty slot.
		k = kvno == -1 ? 2:3;// optional
		Asn1Writer w = new Asn1Writer();
		DERTaggedObject[] t = new DERTaggedObject[k];
		k = 0;
		t[k++] = new DERTaggedObject(TAG_ETYPE,
				new DERInteger(encryptionType));
		if (kvno != -1) {
			t[k++] = new DERTaggedObject(TAG_KVNO,
					new DERInteger(kvno));
		}
		// The cipher is added last, so the fields stay in tag order 0, 1, 2.
		t[k++] = new DERTaggedObject(TAG_CIPHER,
				new DEROctetString(cipher));
		w.writeSequence(t);
		if(log.isDebugEnabled()) log.debug("EncryptedData"+"***"+"\r\n"+HexDump.xdump(w.toBytes()));
		return w.toBytes();
	}
}
