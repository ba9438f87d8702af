/*
 * Holds a Kerberos key as a type number plus raw bytes, and converts it between an ASN.1 sequence
 * and the Sun and IBM EncryptionKey classes. Constructors fill the two fields from an Asn1Reader,
 * an Asn1Element's stream, raw bytes or a KerberosKey. encodeAsn1 writes the [0] type and [1]
 * value sequence, which toSunEncryptionKey and toIbmEncryptionKey pass to each library's DerValue
 * parser. main prints hex dumps for comparing encodings.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1OctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import sun.security.krb5.Asn1Exception;
import sun.security.krb5.EncryptionKey;
import sun.security.util.DerValue;

public class EncryptionKeyData
{
    public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
    /**
     * Not initialized at its declaration, so every constructor sets it before decodeFields runs,
     * because decodeFields' default branch logs through it.
     */
    private Log log;
    int keyType;
    byte keyValue[];

    /**
     * Reads tagged fields as [0] integer key type and [1] octet-string key bytes. Absent fields
     * keep the constructor defaults (0 and an empty array), duplicates overwrite, and unknown tags
     * are only logged.
     */
    void decodeFields(Asn1Reader buffer)
        throws IOException
    {
        DERObject fields[] = buffer.readSequence(2);
        for(int i = 0; i < fields.length; i++)
        {
            switch(((DERTaggedObject)fields[i]).tagNo)
            {
            case 0:
                keyType = DERInteger.getInstance(((DERTaggedObject)fields[i]).getObject()).getValue().intValue();
                break;

            case 1:
                keyValue = ASN1OctetString.getInstance(((DERTaggedObject)fields[i]).getObject()).getOctets();
                break;

            default:
                log.error("unknown tag:" + (((DERTaggedObject)fields[i]).tagNo & 0x1f));
                break;
            }
        }

    }

    public EncryptionKeyData(byte buf[])
        throws IOException
    {
        // Delegates so that the log and the defaults are set by the Asn1Reader constructor.
        this(new Asn1Reader(buf));
    }

    public EncryptionKeyData()
    {
        log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
        keyType = 0;
        keyValue = new byte[0];
    }

    EncryptionKeyData(Asn1Reader buffer)
        throws IOException
    {
        log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
        keyType = 0;
        keyValue = new byte[0];
        decodeFields(buffer);
    }

    EncryptionKeyData(KerberosKey key)
    {
        log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
        keyType = 0;
        keyValue = new byte[0];
        // keyValue and keyType come from the KerberosKey and replace the defaults set just above.
        keyValue = key.getEncoded();
        keyType = key.getKeyType();
    }

    EncryptionKey toSunEncryptionKey()
        throws IOException, Asn1Exception
    {
        // Both converters reparse the output of encodeAsn1, so they see the same type and bytes.
        return new EncryptionKey(new DerValue(encodeAsn1()));
    }

    com.ibm.security.krb5.EncryptionKey toIbmEncryptionKey()
        throws IOException, com.ibm.security.krb5.Asn1Exception
    {
        return new com.ibm.security.krb5.EncryptionKey(new com.ibm.security.util.DerValue(encodeAsn1()));
    }

    EncryptionKeyData(Asn1Element value)
        throws IOException
    {
        log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
        keyType = 0;
        keyValue = new byte[0];
        decodeFields(value.getStream());
    }

    byte[] encodeAsn1()
        throws IOException
    {
        // The field order [0] then [1] matches what decodeFields expects.
        Asn1Writer buffer = new Asn1Writer();
        DERTaggedObject sequence[] = new DERTaggedObject[2];
        sequence[0] = new DERTaggedObject(0, new DERInteger(keyType));
        sequence[1] = new DERTaggedObject(1, new DEROctetString(keyValue));
        buffer.writeSequence(sequence);
        return buffer.toBytes();
    }

    /**
     * Prints, in order: the default empty key, a type-1 key of bytes 1-8, the Sun encoding of that
     * same key for comparison, Sun's re-encoding after parsing ours, a password-derived DES key's
     * bytes, and that key after conversion to Sun's form.
     */
    public static void main(String args[])
        throws Exception
    {
        EncryptionKeyData ekey = new EncryptionKeyData();
        System.out.println(HexDump.xdump(ekey.encodeAsn1()));
        ekey.keyValue = (new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8
        });
        ekey.keyType = 1;
        System.out.println(HexDump.xdump(ekey.encodeAsn1()));
        EncryptionKey ename = new EncryptionKey(1, (new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8
        }));
        System.out.println(HexDump.xdump(ename.asn1Encode()));
        EncryptionKey eekey = new EncryptionKey(new DerValue(ekey.encodeAsn1()));
        System.out.println(HexDump.xdump(eekey.asn1Encode()));
        KerberosKey kk = new KerberosKey(new KerberosPrincipal("HTTP/webserver.test.net@TEST.NET"), "password".toCharArray(), "DES");
        System.out.println(HexDump.xdump(kk.getEncoded()));
        EncryptionKeyData kk2 = new EncryptionKeyData(kk);
        System.out.println(HexDump.xdump(kk2.toSunEncryptionKey().asn1Encode()));
    }
}
