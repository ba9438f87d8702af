package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1Object;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *          version                 [0] INTEGER,
 *          realm                   [1] Realm,
 *          principal name          [2] PrincipalName,
 *          encrypted part          [3] EncryptedData
 *  }
 */
public class TicketAsn1 {
    public static final String copyright = "(c) 2004 Example Vendor. All Rights Reserved.";

    private Log log = LogFactory.getLog(this.getClass().getName());

    public static final int ticketVersion = 5;

    /**
     * encType holds field [0], the version, and transited holds field [3], the encrypted part; the
     * object fields stay null when their field is absent.
     */
    int encType=0;
    RealmAsn1 realm=null;
    PrincipalNameAsn1 principalName=null;
    EncryptedDataAsn1 transited=null;

    /**
     * Expects [APPLICATION 1], encoded 0x61 as in Asn1Element.APPLICATION_TAGS[1]; any other
     * application tag ends parsing with IOException.
     */
    void parse(Asn1Reader s) throws IOException {
        DERApplicationSpecific app = s.readApplicationObject();
        if (app.getApplicationTag() != 1) {
            throw new IOException("unexpected tag " + app.getApplicationTag());
        }

        Asn1Reader contentReader=new Asn1Reader(app.contents);
        DERObject[] obj = contentReader.readSequence(4);

        for (int i = 0; i < obj.length; i++) {
            // Cases 0 to 3 follow the field numbers in the class comment; any other number is only
            // logged, so unknown fields are skipped rather than rejected.
            switch (((DERTaggedObject) obj[i]).tagNo) {
                case 0:
                    encType=DERInteger.getInstance(((DERTaggedObject) obj[i]).getObject()).getValue().intValue();

                    break;
                case 1:
                    realm=new RealmAsn1(new Asn1Reader(((DERTaggedObject) obj[i]).getObject().getEncoded()));
                    break;
                case 2:
                    principalName=new PrincipalNameAsn1(new Asn1Reader(((DERTaggedObject) obj[i]).getObject().getEncoded()));
                    break;
                case 3:
                    transited=new EncryptedDataAsn1(new Asn1Reader(((DERTaggedObject) obj[i]).getObject().getEncoded()));
                    break;
                default:
                    log.error("unknown tag:" + ((DERTaggedObject) obj[i]).tagNo);
            }
        }
    }


    TicketAsn1(Asn1Reader s) throws IOException {
        parse(s);
    }

    /**
     * The element itself must carry 0x63 (APPLICATION_TAGS[3]); its contents are then parsed and
     * must open with [APPLICATION 1].
     */
    TicketAsn1(Asn1Element element) throws IOException {
        if (element.getIntValue() != Asn1Element.APPLICATION_TAGS[3])
            throw new IOException("not a EncTicketPart");
        parse(element.getStream());
    }

    byte[] encode() throws IOException {

        Asn1Writer o=new Asn1Writer();
        // Field [0] is always written, so the count starts at 1; e.g. with realm and principalName
        // set but transited null, num is 3.
        int num=1;
        if (realm!=null) num++;
        if (principalName!=null) num++;
        if (transited!=null) num++;
        DERTaggedObject[] all=new DERTaggedObject[num];
        int count=0;
        // Entries are added in field order 0 to 3 and only for non-null parts, so the array has no
        // empty slots.
        all[count++]=new DERTaggedObject(0,new DERInteger(encType));
        if (realm!=null)
            all[count++]=new DERTaggedObject(1,new DERUnknownTag(realm.encode()));
        if (principalName!=null)
            all[count++]=new DERTaggedObject(2,new DERUnknownTag(principalName.encode()));
        if (transited!=null)
            all[count++]=new DERTaggedObject(3,new DERUnknownTag(transited.encode()));

        o.writeSequence(all);

        ASN1Object ticket = new DERUnknownTag(Asn1Element.APPLICATION_TAGS[1], o.toBytes());


        if (log.isDebugEnabled())
            log.debug("Ticket***\r\n" + HexDump.xdump(ticket.getEncoded()));

        return ticket.getEncoded();
    }


}
