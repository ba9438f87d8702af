/*
 * Parses and rebuilds a Kerberos AP-REQ. The byte-array constructor keeps the received bytes and
 * hands them to parse, which requires application tag 14 and fills the protocol version, message
 * type, ap-options, ticket and authenticator from context tags 0 to 4. Each nested part is
 * re-encoded right after parsing and compared byte for byte with what was read, so input that
 * would not encode back identically is rejected. encode works in the other direction, and toString
 * prefers the received bytes over a fresh encoding.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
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
 * Kerberos AP-REQ message
 */
final class ApRequest {
    private Log log = LogFactory.getLog(this.getClass().getName());
	public static final String copyright="(c) 2004 Example Vendor. All Rights Reserved.";

    /** Contains encoded AP-REQ message **/
	private byte[] encodedToken;

	/**
	 * These default to 0 or null; encode always writes tags 0 and 1, but writes tags 2 to 4 only
	 * when the matching object is non-null.
	 */
	int protocolVersion=0;// pvno [0]
	int messageType=0;// msg-type [1]
	ApOptions apOptions=null;// ap-options [2]
	TicketAsn1 ticket=null;// ticket [3]
	EncryptedDataAsn1 authenticator=null;// authenticator [4]

	private ApRequest(){
	}
	/**
	 * Only this constructor keeps the original bytes; toString of other objects gives their
	 * encoding.
	 */
	ApRequest(byte[] apRequest)throws IOException{
        spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);
		this.encodedToken=apRequest;
		if(log.isDebugEnabled())log.debug("AP-REQ***\r\n"+HexDump.xdump(apRequest));
		parse(new Asn1Reader(apRequest));
	}

	ApRequest(Asn1Element apReqApp)throws IOException{
		this(apReqApp.getStream());
	}

	/**
	 * Every sequence element is cast to DERTaggedObject, so an untagged element ends parsing with
	 * a ClassCastException rather than an IOException.
	 */
	private void parse(Asn1Reader dis)throws IOException{
		DERApplicationSpecific app=dis.readApplicationObject();
		if(app.getApplicationTag()!=14){
			throw new IOException("unexpected tag "+app.getApplicationTag());
		}
		DERObject[] seq=new Asn1Reader(app.contents).readSequence(3);
		for(int c=0;c<seq.length;c++){
			switch(((DERTaggedObject) seq[c]).tagNo){
				case 0:// pvno [0]
					protocolVersion=DERInteger.getInstance(((DERTaggedObject) seq[c]).getObject()).getValue().intValue();
				break;
				case 1:// msg-type [1]
					messageType=DERInteger.getInstance(((DERTaggedObject) seq[c]).getObject()).getValue().intValue();
                    break;
				case 2:// ap-options [2]
					byte[] b=((DERTaggedObject) seq[c]).getObject().getEncoded();
					apOptions=new ApOptions(new Asn1Reader(b));
                    // Re-encoding the parsed options must reproduce b exactly, or the request is
                    // rejected; the ticket and authenticator branches below apply the same check.
                    if(!Spnego.compare(b, apOptions.encode()))throw new IOException("APOptions failed integrity checking");
                    break;
				case 3:// ticket [3]
					b=((DERTaggedObject) seq[c]).getObject().getEncoded();
					ticket=new TicketAsn1(new Asn1Reader(b));
                    if(!Spnego.compare(b, ticket.encode()))throw new IOException("Ticket failed integrity checking");
                    break;
				case 4:// authenticator [4]
					b=((DERTaggedObject) seq[c]).getObject().getEncoded();
					authenticator=new EncryptedDataAsn1(new Asn1Reader(b));
                    if(!Spnego.compare(b, authenticator.encode()))throw new IOException("EncryptedData failed integrity checking");
                    break;
				default:
					// Unrecognised tags are logged by their low five bits and skipped, so extra
					// fields do not stop the parse.
					log.error("unknown tag:"+(((DERTaggedObject) seq[c]).tagNo &0x1f));
				break;

			}
		}
	}

	ApRequest(Asn1Reader dis)throws IOException{
		parse(dis);
	}

	/**
	 * The array holds 2 required slots plus one per non-null optional part; for example, options
	 * and ticket set but no authenticator gives l=4. l is then reset to 0 and reused as the write
	 * index, so parts go out in tag order.
	 */
	byte[] encode()throws IOException{
		Asn1Writer out2=new Asn1Writer();
        int l=2;
        if(apOptions!=null)l++;
        if(authenticator!=null)l++;
        if(ticket!=null)l++;
        DERTaggedObject[] ret=new DERTaggedObject[l];
        l=0;
        ret[l++]=new DERTaggedObject(0, new DERInteger(protocolVersion));
        ret[l++]=new DERTaggedObject(1, new DERInteger(messageType));
		if(apOptions!=null)ret[l++]=new DERTaggedObject(2, new DERUnknownTag(apOptions.encode()));
		if(ticket!=null)ret[l++]=new DERTaggedObject(3, new DERUnknownTag(ticket.encode()));
		if(authenticator!=null)ret[l++]=new DERTaggedObject(4, new DERUnknownTag(authenticator.encode()));
		out2.writeSequence(ret);

		// Tag byte 110 is 0x6E, which is 0x60 for a constructed application tag plus 14, the same
		// application tag parse requires.
		Asn1Element app=new Asn1Element((byte)110, out2.toBytes());
		if(log.isDebugEnabled())log.debug("AP-REQ***\r\n"+HexDump.xdump(app.encode()));

		return app.encode();
	}

    public String toString(){
        // Returns the bytes as received; an object built from a reader has none, so its encoding.
        try{
            return new String(Base64.encode(encodedToken!=null?encodedToken:encode()));
        }catch(IOException e){
            throw new RuntimeException(e.toString());
        }
    }
}
