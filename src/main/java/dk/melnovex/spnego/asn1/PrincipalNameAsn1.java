package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

/**
 * Encoded PrincipalName object, kept as its raw encoded bytes.
 */
public class PrincipalNameAsn1 {
    public static final String copyright = "(c) 2004 Example Vendor. All Rights Reserved.";

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     name type            Value
     ------------------  -----
     KRB5_NT_UNKNOWN     0
     KRB5_NT_PRINCIPAL    1
     KRB5_NT_SRV_INST     2
     KRB5_NT_SRV_HST      3
     KRB5_NT_SRV_XHST     4
     KRB5_NT_UID          5
     */
    public static final int NAME_TYPE_UNKNOWN=0;
    public static final int NAME_TYPE_PRINCIPAL=1;
    public static final int NAME_TYPE_SRV_INST=2;
    public static final int NAME_TYPE_SRV_HST=3;
    public static final int NAME_TYPE_SRV_XHST=4;
    public static final int NAME_TYPE_UID=5;


    int nameType=0;


    String names[]=null;

    byte[] nameBytes=null;

    PrincipalNameAsn1(byte[] name) throws IOException {
        this(new Asn1Reader(name));
    }


    /**
     * The whole tagged element read here is kept as it is, so encode returns these same bytes
     * without re-encoding.
     */
    PrincipalNameAsn1(Asn1Reader i) throws IOException {
        nameBytes=i.readTagged().encode();
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that modifies it changes this
     * object; nameType and names play no part.
     */
    byte[] encode() throws IOException {

        if (log.isDebugEnabled())
            log.debug("PrincipalName***\r\n" + HexDump.xdump(nameBytes));

        return nameBytes;
    }


}
