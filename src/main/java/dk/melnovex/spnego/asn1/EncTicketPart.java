package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_ah;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_aj;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_m;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

/**
 * Decodes a decrypted ticket part and keeps only its authorization data.
 */
public class EncTicketPart
{
    public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
    public AuthorizationData authorizationData;

    EncTicketPart(byte buf[])
        throws IOException
    {
        authorizationData = null;
        // The first byte must be the application tag that readApplicationObject then reports as
        // number 3 below.
        if(buf[0] != 99)
            throw new IOException("not a EncTicketPart");
        Asn1Reader buffer = new Asn1Reader(buf);
        spnego_aj eKey = buffer.readApplicationObject();
        if(eKey.e() != 3)
        {
            throw new IOException("not a EncTicketPart");
        } else
        {
            Asn1Reader eBuffer = new Asn1Reader(eKey.b);
            spnego_m fields[] = eBuffer.readSequence(10);
            for(int i = 0; i < fields.length; i++)
            {
                switch(((spnego_ah)fields[i]).a)
                {
                // Flags and session key are decoded, so malformed values throw here, but neither
                // is kept.
                case 0:
                    TicketFlags flags = new TicketFlags(((spnego_ah)fields[i]).d().b());
                    break;

                case 1:
                    EncryptionKeyData sessionKey = new EncryptionKeyData(((spnego_ah)fields[i]).d().b());
                    break;

                // Fields 2 to 9 are accepted without decoding.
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

                // authorizationData stays null when field 10 is absent.
                case 10:
                    authorizationData = new AuthorizationData(new Asn1Reader(((spnego_ah)fields[i]).d().b()));
                    break;

                default:
                    // Unknown tags are logged, not fatal. The & 0x1f keeps only the low five tag
                    // bits.
                    log.error((new StringBuffer()).append("unknown tag:").append(((spnego_ah)fields[i]).a & 0x1f).toString());
                    break;
                }
            }
        }
    }
}
