package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERUnknownTag;

import java.io.IOException;

public class Asn1Element {

    /**
     * corresponds to [APPLICATION nr] in ASN.1
     */
    public static final int[] APPLICATION_TAGS = {0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
            0x6b, 0x6c, 0x6d, 0x6e, 0x6f};


    public static final byte TAG_BOOLEAN = 0x01;
    public static final byte TAG_INTEGER = 0x02;
    public static final byte TAG_BIT_STRING = 0x03;
    public static final byte TAG_OCTET_STRING = 0x04;
    public static final byte TAG_NULL = 0x05;
    public static final byte TAG_OBJECT_IDENTIFIER = 0x06;
    public static final byte TAG_ENUMERATED = 0xa;
    public static final byte TAG_UTF8_STRING = 0xc;
    public static final byte TAG_PRINTABLE_STRING = 0x13;
    public static final byte TAG_T61_STRING = 0x14;
    public static final byte TAG_IA5_STRING = 0x16;
    public static final byte TAG_UTC_TIME = 0x17;
    public static final byte TAG_GENERALIZED_TIME = 0x18;
    public static final byte TAG_GENERAL_STRING = 0x1b;
    public static final byte TAG_UNIVERSAL_STRING = 0x1c;
    public static final byte TAG_BMP_STRING = 0x1e;
    public static final byte TAG_SEQUENCE = 0x30;
    /**
     * SEQUENCE OF and SET OF share the tags of SEQUENCE and SET, so the tag alone cannot tell them
     * apart.
     */
    public static final byte TAG_SEQUENCE_OF = 0x30;
    public static final byte TAG_SET = 0x31;
    public static final byte TAG_SET_OF = 0x31;


    public DERObject value;

    Asn1Element(DERObject value) {
        this.value = value;
    }

    Asn1Element(byte[] b) throws IOException {
        this.value = new DERUnknownTag(b);
    }

    Asn1Element(byte tag, byte[] b) throws IOException {
        this.value = new DERUnknownTag(tag, b);
    }

    byte[] encode() throws IOException {
        return value.getEncoded();
    }

    void writeTo(Asn1Writer out) throws IOException {
        out.writeRaw(value.getEncoded());
    }

    /**
     * Rebuilt from the encoded bytes on every call, nothing is cached; callers compare the result
     * with APPLICATION_TAGS entries.
     */
    int getIntValue() throws IOException {
        return new DERUnknownTag(value.getEncoded()).tag;
    }


    Asn1Reader getStream() throws IOException {
        byte[] out = new DERUnknownTag(value.getEncoded()).contents;
        return new Asn1Reader(out);
    }
}
