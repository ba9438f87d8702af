/*
 * Reads and builds SPNEGO tokens, holding either a NegTokenInit that wraps a Kerberos initial
 * context token or a NegTokenTarg. Every constructor and factory here sets at most one of the two.
 * The byte-array constructor works out which kind it has and checks each parsed part by
 * re-encoding it. The getters pull out nested pieces, such as the inner context token or the
 * AP-REQ, and throw an IOException when their side was never set. getEncodedNegTokenInit and
 * getEncodedNegTokenTarg wrap the held token in the outer SPNEGO tags.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1TaggedObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERApplicationSpecific;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates and reads SPNEGO tokens
 */
public final class Spnego {
    static final boolean debug = true;
    public static final String legalmessage=
					"\r\nSPNEGO protocol handler\r\n" +
					"(c) Example Vendor. All Rights Reserved\r\n" +
					"$Revision: 1.10 $\r\n" +
					"email:spnego@vendor.example for more information\r\n" +
					"http://vendor.example\r\n" +
					"http://crypto.example\r\n";
    public static final String copyright="(c) Example Vendor. All Rights Reserved.";
    private static Log log;

    private NegTokenInit negTokenInit;
    private NegTokenTarg negTokenTarg;
    private String mechanismOid;

    static {
        // Runs once when the class loads. It prints the banner, then the version fields read from
        // the spnego.version resource. Any failure there, including a missing resource, only
        // prints a message to standard error, and class loading continues.
        System.out.println(legalmessage);
        try(InputStream is=Spnego.class.getResourceAsStream("/spnego.version")){
            Properties props=new Properties();
            props.load(is);
		    System.out.println("[SPNEGO SSO] v."+props.getProperty("version.major")+"."+props.getProperty("version.minor")+"."+props.getProperty("version.build")+" ["+props.getProperty("build.timestamp")+"]");
        }catch(Exception e){
            System.err.println("cannot read version file");
        }
		log=LogFactory.getLog(Spnego.class);
    }

    /**
     * Parses mechToken as a GSS token and builds, step by step, the same NegTokenInit chain that
     * newSpnegoInitialContextToken builds.
     */
    public static Spnego newSpnegoNegTokenInit(byte[] mechToken)throws IOException{
        GssToken gssToken=new GssToken(new Asn1Reader(mechToken));
        InitialContextToken inner=new InitialContextToken(gssToken);
        Spnego r=new Spnego();
        r.negTokenInit=new NegTokenInit(inner);
        return r;
    }

    public static Spnego newSpnegoInitialContextToken(byte[] mechToken)throws IOException{
        GssToken gssToken=new GssToken(new Asn1Reader(mechToken));
        return new Spnego(gssToken);
    }

    /**
     * Builds only the NegTokenTarg side; compleatOk is passed unchanged to NegTokenTarg.
     */
    public static Spnego newSpnegoNegTokenTarg(byte[] spnegoBytes, boolean compleatOk)throws IOException{
        Spnego r=new Spnego();
        r.negTokenTarg=new NegTokenTarg(spnegoBytes, compleatOk);
        return r;
    }

    /**
     * First tries the bytes as a bare GSS token. Any exception falls back to reading one ASN.1
     * object and dispatching on its type. A DERApplicationSpecific with getApplicationTag() other
     * than 0, or a DERTaggedObject with a tagNo other than 1, sets neither side and throws nothing, so both is-methods return false.
     */
    public Spnego(byte[] spnegoBytes)throws IOException {
        try{
            // The field is assigned last, so a failure anywhere in the GSS chain leaves it null
            // for the fallback below.
            negTokenInit=new NegTokenInit(new InitialContextToken(new GssToken(new Asn1Reader(spnegoBytes))));
        }catch(Exception e){
        	// A new reader starts again at the first byte, independent of the failed attempt.
        	DERObject spnego=(new Asn1Reader(spnegoBytes)).readObject();
        	if(spnego instanceof DERApplicationSpecific){
        		DERApplicationSpecific app=(DERApplicationSpecific)spnego;

                if(app.getApplicationTag()==0){
                    spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);
                    Asn1Reader dis=new Asn1Reader(app.contents);
        			// Inside application tag 0 the content is a mechanism OID followed by a tagged
        			// object; only context tag 0, the NegTokenInit, is accepted.
        			mechanismOid=dis.readGeneralName().toString();
        			if(log.isDebugEnabled())log.debug(mechanismOid.toString());
        			ASN1TaggedObject tagged=dis.readTaggedObject();
        			if(tagged.tagNo==0){
	        			negTokenInit=new NegTokenInit(new Asn1Reader(tagged.getObject().getEncoded()));
                        // The NegTokenInit must re-encode to exactly the received bytes, or the
                        // token is rejected.
                        if(!compare(tagged.getObject().getEncoded(), negTokenInit.encode()))throw new IOException("NegTokenInit failed integrity checking");
                    }else{
        				throw new IOException("unknown tag "+tagged.tagNo);
                    }
                }
            }else if(spnego instanceof DERTaggedObject){
                int tag = ((DERTaggedObject) spnego).tagNo;
                // Context tag 1 carries a NegTokenTarg, which is parsed and verified by
                // re-encoding in the same way as the init branch.
                if(((DERTaggedObject) spnego).tagNo==1){
                    byte[] data = ((DERTaggedObject) spnego).getObject().getEncoded();
                    negTokenTarg=new NegTokenTarg(new Asn1Reader(data));
                    if(!compare(data, negTokenTarg.encode()))throw new IOException("NegTokenTarg failed integrity checking");
                }
            }else{
        		throw new IOException("not a SPNEGO token");
            }
        }
    }

    public boolean isNegTokenInit(){
        if(negTokenInit!=null)return true;
        return false;
    }

    public boolean isNegTokenTarg(){
        if(negTokenTarg!=null)return true;
        return false;
    }

    public boolean negTokenTargIsAcceptComplete()throws IOException{
        // Throws when no NegTokenTarg is held, so callers should test isNegTokenTarg first.
        if(negTokenTarg==null)throw new IOException(XorCipher.decryptString("2f:8c:b7:95:8d:bb:73:db:7b:11:13:8e:f0:b6:83:a3:36:db:4a:06:04:9b:f0:b2:87:a4", "61:e9:d0:c1:e2:d0:16:b5:2f:70"));
        return negTokenTarg.isAcceptCompleted();
    }

    public byte[] getInnerContextToken()throws IOException{
        if(negTokenInit==null)throw new IOException(XorCipher.decryptString("38:c5:db:d0:be:87:ba:7c:8f:cc:1f:d4:9c:f3:b0:9f:ff:7c:a3:d4:13:d2:9c:f7:b4:98", "76:a0:bc:84:d1:ec:df:12:c6:a2"));
        // Walks from negTokenInit to its mechToken and then to the inner initial context token,
        // and returns that token's fresh encoding.
        byte[] b=negTokenInit.mechToken.inner.encode();
        if(log.isDebugEnabled())log.debug("InitialContextToken***\r\n"+HexDump.xdump(b));
        return b;
    }

    public byte[] getApReq()throws IOException{
        if(negTokenInit==null)throw new IOException(XorCipher.decryptString("38:c5:db:d0:be:87:ba:7c:8f:cc:1f:d4:9c:f3:b0:9f:ff:7c:a3:d4:13:d2:9c:f7:b4:98", "76:a0:bc:84:d1:ec:df:12:c6:a2"));
        // Goes one level deeper than getInnerContextToken, to the Kerberos token's AP-REQ, and
        // returns its re-encoding built from the parsed fields.
        byte[] b=negTokenInit.mechToken.inner.token.apRequest.encode();
        if(log.isDebugEnabled())log.debug(XorCipher.decryptString("6d:a2:26:f2:18:a0:d2:b8:55:aa:0a:ed:19:e8:10:b7", "20:c7:45:9a:4c:d9:a2:dd:26:80")+HexDump.xdump(b));
        return b;
    }

    public String getInnerContextTokenOID()throws IOException{
        if(negTokenInit==null)throw new IOException(XorCipher.decryptString("27:b4:95:b6:0e:69:2c:d9:1d:77:00:a5:d2:95:00:71:69:d9:31:6f:0c:a3:d2:91:04:76", "69:d1:f2:e2:61:02:49:b7:54:19"));
        return negTokenInit.mechToken.inner.mechanismOid;
    }

    /**
     * Produces 0x60 (application 0, constructed) around the mechanism OID and 0xa0 (context 0,
     * constructed), which holds the NegTokenInit. These are the tags the byte-array constructor's
     * fallback checks for.
     */
    public byte[] getEncodedNegTokenInit()throws IOException{
        if(negTokenInit==null)throw new IOException("NegTokenInit was never set");
        Asn1Writer out3=new Asn1Writer();
        Asn1Writer out1=new Asn1Writer();
        out1.writeOid(new DERObjectIdentifier(XorCipher.decryptString("79:12:10:cc:63:5e:85:6b:d2:87:7d:12:11", "48:3c:23:e2:55:70:b4:45:e7:a9")));
        out1.writeTagged((byte)0xa0, negTokenInit.encode());
        out3.writeTaggedNested((byte)0x60, out1);
        return out3.toBytes();
    }

    public byte[] getEncodedNegTokenTarg()throws IOException{
        if(negTokenTarg==null)throw new IOException(XorCipher.decryptString("2f:21:a2:36:88:1f:9d:8d:7c:ac:13:23:e5:15:86:07:d8:8d:4d:bb:04:36:e5:11:82:00", "61:44:c5:62:e7:74:f8:e3:28:cd"));
        Asn1Writer out=new Asn1Writer();
        // 0xa1 is context tag 1, constructed, the tag from which the byte-array constructor reads
        // a NegTokenTarg.
        out.writeTagged((byte)0xa1, negTokenTarg.encode());
        return out.toBytes();
    }

    public byte[] getNegTokenTargResponseToken() throws IOException{
        // Returns the stored array itself rather than a copy, so any change made by the caller is
        // seen by later calls.
        if(negTokenTarg!=null)return negTokenTarg.responseToken;
        throw new IOException(XorCipher.decryptString("bd:d4:b8:96:28:17:20:ea:2a:68:81:d6:ff:b5:26:0f:65:ea:1b:7f:96:c3:ff:b1:22:08", "f3:b1:df:c2:47:7c:45:84:7e:09"));
    }

    /**
     * Byte-for-byte equality used by the re-encoding checks. On any mismatch, both arrays are
     * hex-dumped to standard error before false is returned; a null argument throws
     * NullPointerException.
     */
    public static boolean compare(byte[] a, byte[] b){
        if(a.length!=b.length){
            System.err.println("a1\r\n"+HexDump.xdump(a));
            System.err.println("a2\r\n"+HexDump.xdump(b));
            return false;
        }
        for(int c=0;c<a.length;c++)if(a[c]!=b[c]){
            System.err.println("a1\r\n"+HexDump.xdump(a));
            System.err.println("a2\r\n"+HexDump.xdump(b));
            return false;
        }
        return true;
    }

    private Spnego(){

    }

    Spnego(NegTokenInit negTokenInit) throws IOException {
        this.negTokenInit=negTokenInit;
    }

    Spnego(InitialContextToken innerContextToken) throws IOException {
        this.negTokenInit=new NegTokenInit(innerContextToken);
    }

    Spnego(GssToken spnegoBytes) throws IOException {
        this.negTokenInit=new NegTokenInit(new InitialContextToken(spnegoBytes));
    }

    Spnego(NegTokenTarg negTokenTarg)throws IOException{
        this.negTokenTarg=negTokenTarg;
    }

    /**
     * Only a NegTokenInit can be printed: for an object that holds just a NegTokenTarg,
     * getEncodedNegTokenInit throws, and that surfaces here as a RuntimeException.
     */
    public String toString(){
        try{
            return new String(Base64.encode(getEncodedNegTokenInit()));
        }catch(IOException e){
            throw new RuntimeException(e.toString());
        }
    }
}
