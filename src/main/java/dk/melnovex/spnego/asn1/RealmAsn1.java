package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

public class RealmAsn1 {
    public static final String copyright = "(c) 2004 Example Vendor. All Rights Reserved.";

    private Log log = LogFactory.getLog(this.getClass().getName());

    String realm=null;

    RealmAsn1(Asn1Reader s) throws IOException {
        realm=s.readGeneralString();
    }

    RealmAsn1(Asn1Element a9) throws IOException {
        this(a9.getStream());
    }

    /**
     * Only an instance whose realm was read or set can be encoded; a null realm fails here with
     * IOException instead of writing nothing.
     */
    byte[] encode() throws IOException {
        if (realm==null) throw new IOException("realm==null");
        return new Asn1Writer().writeString(realm).toBytes();
    }


}
