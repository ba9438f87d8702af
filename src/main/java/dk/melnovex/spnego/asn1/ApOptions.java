/*
 * Holds the raw octets of an AP-REQ's ap-options field, read as an octet string from an Asn1Reader
 * and written back through Asn1Writer.writeOctets. The main method round-trips three sample bytes
 * and prints the hex dump of each encoding so the two can be compared.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

public class ApOptions{
    public static final String copyright="(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log=LogFactory.getLog(this.getClass().getName());
    byte[] data=null;
    
    ApOptions(){

    }

    ApOptions(Asn1Reader dis)throws IOException{
		data=dis.readOctetString();
    }

    /**
     * data must be set before this is called, since the no-argument constructor leaves it null.
     */
    byte[] encode()throws IOException{
        return (new Asn1Writer()).writeOctets(data).toBytes();
    }

    public static void main(String[] args)throws Exception{
        ApOptions bb=new ApOptions();
        bb.data=new byte[]{0x1,0x2,0x3};
        byte[] b=bb.encode();
        System.out.println(HexDump.xdump(b));
        bb=new ApOptions(new Asn1Reader(b));
        System.out.println(HexDump.xdump(bb.encode()));
    }

}
