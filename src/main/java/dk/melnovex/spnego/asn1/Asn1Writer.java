/*
 * Accumulates DER output in an in-memory buffer. Each write method appends one encoded value, or
 * raw bytes, through a DEROutputStream that wraps the buffer, and returns the same writer so calls
 * can be chained. toBytes copies out everything written so far, so a finished writer can be nested
 * inside another with writeTaggedNested.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERBitString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERGeneralString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERGeneralizedTime;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROutputStream;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERSequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class Asn1Writer {
    public static final String copyright="(c) 2004 Example Vendor. All Rights Reserved.";

    /**
     * This is public, so callers can write to the buffer directly without going through the helper
     * methods.
     */
    public DEROutputStream    encoder;

    private ByteArrayOutputStream   buffer = new ByteArrayOutputStream();

    Asn1Writer()
        throws IOException
    {
        encoder = new DEROutputStream(buffer);
    }

    byte[] toBytes()
    {
        return buffer.toByteArray();
    }

    Asn1Writer writeObject(DERObject obj)
        throws IOException
    {
        encoder.writeObject(obj);
        return this;
    }

    Asn1Writer writeInteger(int i)throws IOException{
        encoder.writeObject(new DERInteger(i));
        return this;
    }

    /**
     * Copies the bytes as they are, with no tag or length added, so the caller must supply a
     * complete encoding.
     */
    Asn1Writer writeRaw(byte[] rawEncoding)
        throws IOException
    {
        encoder.write(rawEncoding);
        return this;
    }

    Asn1Writer writeTagged(byte tag, byte[] rawEncoding)
        throws IOException
    {
        encoder.writeObject(new DERUnknownTag(tag,rawEncoding));
        return this;
    }

    /**
     * Wraps the bytes as a DER BIT STRING; writeGeneralOctets below is the method that produces an
     * OCTET STRING.
     */
    Asn1Writer writeOctets(byte[] rawEncoding)
            throws IOException
    {
        encoder.writeObject(new DERBitString(rawEncoding));
        return this;
    }

    Asn1Writer writeGeneralOctets(byte[] rawEncoding)
            throws IOException
    {
        encoder.writeObject(new DEROctetString(rawEncoding));
        return this;
    }


    /**
     * The parameter shadows the encoder field, hence this.encoder. The nested writer's bytes are
     * taken at call time, so anything it writes afterwards is not included.
     */
    Asn1Writer writeTaggedNested(byte tag, Asn1Writer encoder)
            throws IOException
    {
        this.encoder.writeObject(new DERUnknownTag(tag, encoder.toBytes()));
        return this;
    }

    Asn1Writer writeByte(int b)
        throws IOException
    {
        this.encoder.write(b);
        return this;
    }

    Asn1Writer writeRange(byte[] bytes, int start, int length)
        throws IOException
    {
        this.encoder.write(bytes, start, length);
        return this;
    }

    // short form below 128, otherwise 0x80|count followed by the big-endian length bytes
    Asn1Writer writeLength(int length)
        throws IOException
    {
        // Example: for 300, 300>>>8 is 1 and 1>>>8 is 0, so size is 2 and the output is 0x82 0x01
        // 0x2C. Lengths of 127 and below go out as a single byte.
        if (length > 127)
        {
            int size = 1;
            int val = length;
 
            while ((val >>>= 8) != 0)
            {
                size++;
            }

            writeByte((byte)(size | 0x80));

            // Emits the most significant byte first; the byte cast keeps only the low eight bits
            // of each shifted value.
            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                writeByte((byte)(length >> i));
            }
        }
        else
        {
            writeByte((byte)length);
        }
        return this;
    }

    Asn1Writer writeOid(DERObjectIdentifier oid)throws IOException{
        encoder.writeObject(oid);
        return this;
    }

    Asn1Writer writeString(String octetString)
            throws IOException{
        encoder.writeObject(new DERGeneralString(octetString));
        return this;
    }

    Asn1Writer writeTime(Date date)
            throws IOException
    {
        encoder.writeObject(new DERGeneralizedTime(date));
        return this;
    }

    Asn1Writer writeSequence(DERObject[] encodable)
        throws IOException
    {
        DERSequence seq=new DERSequence(encodable);
        encoder.writeObject(seq);
        return this;
    }
}
