/*
 * Wraps an AP-REQ in a token whose first two bytes are the identifier 01 00. The reader
 * constructor checks those bytes and parses the rest as an ApRequest, and encode writes them back
 * in front of the request's own encoding. toString gives that encoding in Base64.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

final class KerberosToken {
    public static final String copyright="(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log=LogFactory.getLog(this.getClass().getName());

    public ApRequest apRequest;

    KerberosToken(Asn1Reader dis)throws IOException{
        // Logs a fixed message followed by the number of bytes still available in the reader.
        if(log.isDebugEnabled())log.debug(XorCipher.decryptString("5d:48:21:54:d5:0a:91:87:e9:80:6c:52:1b:5e:cc:2c:90:ca", "14:26:4f:31:a7:49:fe:e9:9d:e5")+dis.available());
        // two-byte token id, expected 01 00
        byte[] buf=new byte[2];
        dis.read(buf);
        if(buf[0]==0x01&&buf[1]==0x00){
            apRequest=new ApRequest(dis);
        }else{
            throw new IOException(XorCipher.decryptString("86:49:00:5a:e6:17:a1:5e:04:8c:8d:54:37:15:e9:0d:e4:6f:1e:b6:87:4d:11:14", "e8:26:74:7a:87:79:81:17:6a:e2"));
        }
    }

    private KerberosToken(){
    }

    KerberosToken(ApRequest apRequest)throws IOException{
        this.apRequest=apRequest;
    }

    byte[] encode()throws IOException{
        Asn1Writer out=new Asn1Writer();
        // buf[1] keeps its default of zero, so the identifier written is 01 00, the value the
        // reading constructor accepts.
        byte[] buf=new byte[2];
        buf[0]=0x01;
        out.writeRaw(buf);
        out.writeRaw(apRequest.encode());
        return out.toBytes();
    }

    public String toString(){
        try{
            return new String(Base64.encode(encode()));
        }catch(IOException e){
            throw new RuntimeException(e.toString());
        }
    }
}
