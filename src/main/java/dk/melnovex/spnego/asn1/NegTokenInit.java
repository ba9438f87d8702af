package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1Object;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;

/**
 * SPNEGO initial negotiation token. Each field present is parsed into its own object and checked
 * by encoding it again.
 */
final class NegTokenInit {
	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	private ContextFlags cf;

	private MechListMIC mlMIC;

	public InitialContextToken mechToken;

	private MechTypeList mechTypes;

	// NegTokenInit ::= SEQUENCE {
	// mechTypes [0] MechTypeList OPTIONAL,
	// reqFlags [1] ContextFlags OPTIONAL,
	// mechToken [2] OCTET STRING OPTIONAL,
	// mechListMIC [3] OCTET STRING OPTIONAL
	// }
	NegTokenInit(Asn1Reader r) throws IOException {		
		spnego_LicenseManager.getInstance()
		.checkUser(spnego_LicenseManager.reserved);
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("01:46:c9:63:81:d5:aa:a6:01:bd:26:57:8d","4f:23:ae:37:ee:be:cf:c8:48:d3")+r.available());
		byte[] y = null;
		DERObject[] a = r.readSequence(4);
		// Fields may arrive in any order. Each field's bytes are parsed and then encoded again. A
		// mismatch rejects the whole token, so only encodings this code reproduces byte for byte
		// are accepted.
		for (int i = 0; i < a.length; i++) {
			switch (((DERTaggedObject) a[i]).tagNo) {
			case 0:				
				y = ((DERTaggedObject) a[i]).getObject().getEncoded();
				mechTypes = new MechTypeList(new Asn1Reader(y));
				if (!Spnego.compare(y, mechTypes.encode()))
					throw new IOException("MechTypes failed integrity checking");
				
				break;
			case 1:
				y = ((DERTaggedObject) a[i]).getObject().getEncoded();
				cf = new ContextFlags(new Asn1Reader(y));
				if (!Spnego.compare(y, cf.encode()))
					throw new IOException("ContextFlags failed integrity checking");
				break;
			case 2:
				y = ((DERTaggedObject) a[i]).getObject().getEncoded();
				mechToken = new InitialContextToken(new Asn1Reader(y));
				if (!Spnego.compare(y, mechToken.encode()))
					throw new IOException("MechToken failed integrity checking");
				break;
			case 3:
				y = ((DERTaggedObject) a[i]).getObject().getEncoded();
				mlMIC = new MechListMIC(new Asn1Reader(y));
				if (!Spnego.compare(y, mlMIC.encode()))
					throw new IOException("MechListMIC failed integrity checking");
				break;
			default:
				// Unlike EncryptedData, an unknown tag rejects the token here.
				throw new IOException(XorCipher.decryptString("a3:32:b8:e0:2e:56:2e:bd:75:59:a9:7d:82:a5:28:22:37:b7:7c:5e:84:33:a5:b4","cd:5d:cc:c0:4f:76:58:dc:19:30"));
			}
		}

	}

	/**
	 * Sets only mechTypes, so encode() writes a one-field sequence.
	 */
	NegTokenInit() throws IOException {
		mechTypes = new MechTypeList();
	}	
	
	NegTokenInit(InitialContextToken ict) throws IOException {
		mechTypes = new MechTypeList();
		this.mechToken = ict;
	}

	byte[] encode() throws IOException {
		// Counts the non-null fields to size the array. They are then written in tag order 0 to 3,
		// whatever order they were parsed in.
		int k = 0;		
		k += (mechTypes == null) ? 0 : 1;
		k += (cf == null) ? 0 : 1;
		k += (mechToken == null) ? 0 : 1;
		k += (mlMIC == null) ? 0 : 1;
		DERTaggedObject[] t = new DERTaggedObject[k];
		k = 0;
		if (mechTypes != null)
			t[k++] = new DERTaggedObject(0,
					new DERUnknownTag(mechTypes.encode()));
		if (cf != null)
			t[k++] = new DERTaggedObject(1,
					new DERUnknownTag(cf.encode()));
		if (mechToken != null)
			t[k++] = new DERTaggedObject(2,
					new DERUnknownTag(mechToken.encode()));
		if (mlMIC != null)
			t[k++] = new DERTaggedObject(3,
					new DERUnknownTag(mlMIC.encode()));
		
		Asn1Writer w = new Asn1Writer();
		w.writeSequence(t);
		return w.toBytes();
	}
	
	public String toString() {
		try {
			byte[] encoded = encode();
			return new String(Base64.encode(encoded));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Debug aid. Prints the hex dump of one encoded element, then of the same bytes wrapped in a
	 * second element.
	 */
	public static void main(String[] args) throws Exception {
		ASN1Object d = new DERInteger(1);
		System.out.println(HexDump.xdump(d.getEncoded()));
		d = new DERUnknownTag(d.getEncoded());
		System.out.println(HexDump.xdump(d.getEncoded()));
	}

}
