package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_af;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_ah;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_al;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_w;
import dk.melnovex.spnego.org.bouncycastle.asn1.spnego_x;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

public final class AuthorizationData
{
    public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
    int adType;
    byte adData[];
    public AuthorizationList authorizations;

    /**
     * Expects a sequence whose first element holds the tagged ad-type and ad-data fields.
     */
    AuthorizationData(Asn1Value buffer)
        throws IOException
    {
        adType = 0;
        adData = null;
        authorizations = null;
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuffer()).append("AuthorizationData***\r\n").append(HexDump.xdump(buffer.encode())).toString());
        }
        spnego_ah chunks[] = (spnego_ah[]) buffer.getStream().readSequence(1);
        Asn1Reader seqBuffer = new Asn1Reader(chunks[0].d().b());
        // The first tagged value is read and discarded. Only the values after it are decoded.
        seqBuffer.readTagged();
        do
        {
            if(seqBuffer.available() <= 0)
                break;
            Asn1Value value = seqBuffer.readTagged();
            // The & 0xff keeps the tag byte. 160 and 161 are the constructed context tags [0] and
            // [1].
            int tag = value.getIntValue() & 0xff;
            Asn1Reader is = value.getStream();
            switch(tag)
            {
            case 160: 
                // If a field repeats, the last value read wins.
                while(is.available() > 0) 
                    adType = is.readEnumerated();
                break;

            case 161: 
                while(is.available() > 0) 
                    adData = is.readOctets();
                break;

            default:
                // Unlike EncTicketPart, an unknown tag here is fatal.
                throw new IOException((new StringBuffer()).append("didnt expect this data, tag ").append(tag).toString());
            }
        } while(true);
        // The ad-data octets are themselves parsed as an authorization list.
        Asn1Reader sbuffer = new Asn1Reader(adData);
        authorizations = new AuthorizationList(sbuffer);
    }

    AuthorizationData(Asn1Reader buffer)
        throws IOException
    {
        adType = 0;
        adData = null;
        authorizations = null;
        // Only the first element of the sequence is decoded.
        spnego_x eD = (spnego_w)buffer.readSequence(1)[0];
        for(int i = 0; i < eD.e(); i++)
            switch(((spnego_ah)eD.a(i)).a)
            {
            case 0:
                adType = spnego_al.a(((spnego_ah)eD.a(i)).d()).d().intValue();
                break;

            case 1:
                adData = spnego_af.a(((spnego_ah)eD.a(i)).d()).d();
                break;

            default:
                throw new IOException((new StringBuffer()).append("didnt expect tag ").append(((spnego_ah)eD.a(i)).a).toString());
            }

        Asn1Reader sbuffer = new Asn1Reader(adData);
        authorizations = new AuthorizationList(sbuffer);
    }

    byte [] encode() throws IOException
    {
        throw new IOException("not supported");
    }

    /**
     * Because encode always throws, toString always ends in a RuntimeException.
     */
    public String toString()
    {
        try{
            return new String(Base64.encode(encode()));
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }
}
