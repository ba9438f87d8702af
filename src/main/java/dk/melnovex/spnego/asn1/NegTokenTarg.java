package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1OctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;
import java.util.Vector;

//NegTokenRESP ::= SEQUENCE {
//negState[0] ENUMERATED,
//supportedMech[1] MechType OPTIONAL,
//responseToken[2] OCTET STRING OPTIONAL,
//mechListMIC[3] OCTET STRING OPTIONAL
//}
final class NegTokenTarg {

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass());

	private String supportedMech = null;

	public byte[] responseToken = null;

	private NegState negState = null;

	private MechListMIC mechListMIC = null;

	/**
	 * Accepts fields in any order and rejects an unknown tag. Unlike NegTokenInit, the fields here
	 * are not encoded again for comparison.
	 */
	NegTokenTarg(Asn1Reader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("33:48:a6:d8:61:45:12:54:17:34:0f:4a:e2","7d:2d:c1:8c:0e:2e:77:3a:43:55")+r.available());
		DERObject[] a = r.readSequence(4);
		for (int i = 0; i < a.length; i++) {
			switch (((DERTaggedObject) a[i]).tagNo) {
			case 0:				
				negState = new NegState(((DERTaggedObject) a[i]).getObject().getEncoded());
				break;
			case 1:				
				supportedMech = DERObjectIdentifier.getInstance(((DERTaggedObject) a[i]).getObject()).identifier;
				break;
			case 2:				
				responseToken = ASN1OctetString.getInstance(((DERTaggedObject) a[i]).getObject()).getOctets();
				break;
			case 3:				
				mechListMIC = new MechListMIC(new Asn1Reader(((DERTaggedObject) a[i]).getObject().getEncoded()));				
				break;				
			default:
				throw new IOException("not a valid NegTokenTarg");
			}
		}
	}

	/**
	 * Builds a response with a fixed supportedMech and a state chosen by completed. mechListMIC
	 * stays null. A null retToken makes encode() leave out the responseToken field.
	 */
	NegTokenTarg(byte[] retToken, boolean completed) throws IOException {
		this.supportedMech = XorCipher.decryptString("ad:5d:59:12:1e:2a:37:38:0b:b5:ac:42:53:12:17:30:35:38:0d","9c:73:6b:3c:26:1e:07:16:3f:8d");
		this.negState = new NegState(completed ? NegState.ACCEPT_COMPLETED : NegState.ACCEPT_INCOMPLETE);
		this.responseToken = retToken;
	}

	/**
	 * Only non-null fields are emitted, always in tag order 0 to 3. The Vector avoids counting
	 * them in advance.
	 */
	byte[] encode() throws IOException {
		Asn1Writer w = new Asn1Writer();
		Vector vx = new Vector();
		if (this.negState != null)
			vx.addElement(new DERTaggedObject(0, new DERUnknownTag(this.negState.encode())));
		if (this.supportedMech != null)
			vx.addElement(new DERTaggedObject(1, new DERObjectIdentifier(supportedMech)));
		if (this.responseToken != null)
			vx.addElement(new DERTaggedObject(2, new DEROctetString(responseToken)));		
		if (this.mechListMIC != null)
			vx.addElement(new DERTaggedObject(3, new DERUnknownTag(mechListMIC.encode())));
		DERTaggedObject[] x = new DERTaggedObject[vx.size()];
		vx.copyInto(x);
		w.writeSequence(x);
		return w.toBytes();
	}
	
	/**
	 * Requires negState. A token parsed without tag 0 throws NullPointerException here.
	 */
	boolean isAcceptCompleted() {		
		return this.negState.isAcceptCompleted();
	}
	
	public String toString() {		
			return null;		
	}

}
