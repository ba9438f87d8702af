/*
 * Decodes the decrypted enc-part of a ticket and keeps only its authorization data. The bytes must
 * start with an application-tagged element whose tag is 3. Its contents are read as a sequence of
 * context-tagged fields, and the field tagged 10 is parsed by AuthorizationData's Asn1Reader
 * constructor.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

public class EncTicketPart
{
    public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
    public AuthorizationData authorizationData;

    EncTicketPart(byte buf[])
        throws IOException
    {
        authorizationData = null;
        // 99 is 0x63, the constructed APPLICATION 3 identifier octet, so this first-byte check
        // agrees with the tag test after decoding.
        if(buf[0] != 99)
            throw new IOException("not a EncTicketPart");
        Asn1Reader buffer = new Asn1Reader(buf);
        DERApplicationSpecific eKey = buffer.readApplicationObject();
        if(eKey.getApplicationTag() != 3)
        {
            throw new IOException("not a EncTicketPart");
        } else
        {
            Asn1Reader eBuffer = new Asn1Reader(eKey.contents);
            DERObject fields[] = eBuffer.readSequence(10);
            for(int i = 0; i < fields.length; i++)
            {
                // Fields 0 and 1 are decoded into locals that are then dropped, fields 2 to 9 are
                // skipped, and unknown tags are logged rather than thrown, so parsing continues.
                switch(((DERTaggedObject)fields[i]).tagNo)
                {
                case 0:
                    TicketFlags flags = new TicketFlags(((DERTaggedObject)fields[i]).getObject().getEncoded());
                    break;

                case 1:
                    EncryptionKeyData sessionKey = new EncryptionKeyData(((DERTaggedObject)fields[i]).getObject().getEncoded());
                    break;

                case 2:
                    break;

                case 3:
                    break;

                case 4:
                    break;

                case 5:
                    break;

                case 6:
                    break;

                case 7:
                    break;

                case 8:
                    break;

                case 9:
                    break;

                case 10:
                    // The tagged field's inner object is re-encoded so AuthorizationData reads its
                    // sequence from the start; when there is no field 10, authorizationData stays
                    // null.
                    authorizationData = new AuthorizationData(new Asn1Reader(((DERTaggedObject)fields[i]).getObject().getEncoded()));
                    break;

                default:
                    // tagNo is masked to five bits only in the log text.
                    log.error("unknown tag:" + (((DERTaggedObject)fields[i]).tagNo & 0x1f));
                    break;
                }
            }
        }
    }
}
