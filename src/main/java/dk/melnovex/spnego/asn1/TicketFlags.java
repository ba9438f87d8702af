/*
 * Keeps a Kerberos ticket-flags value as the raw octets read from an Asn1Reader, either directly
 * or from a byte array, and writes them back with Asn1Writer.writeOctets. The int constants are
 * single-bit masks named after the flags.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

public class TicketFlags{
	public static final String copyright="(c) 2004 Example Vendor. All Rights Reserved.";
	private Log log=LogFactory.getLog(this.getClass().getName());
	public static final int RENEABLE=0x00800000;
	public static final int INITIAL=0x00400000;
	public static final int INVALID=0x01000000;
	/**
	 * 0x80000000 is the sign bit of an int, so RESERVED is negative when compared or printed as a
	 * number.
	 */
	public static final int RESERVED=0x80000000;
	public static final int FORWARDABLE=0x40000000;
	public static final int FORWARDED=0x20000000;
	public static final int PROXIABLE=0x10000000;
	public static final int PROXY=0x08000000;
	public static final int MAY_POSTDATE=0x04000000;
	public static final int POSTDATED=0x02000000;
	public static final int PRE_AUTHENT=0x00200000;
	public static final int HW_AUTHENT=0x00100000;
	public static final int OK_AS_DELEGATE=0x00040000;

	byte[] encoded;

	public TicketFlags(Asn1Reader dis)throws IOException{
		encoded=dis.readOctetString();
	}

	public TicketFlags(byte[] encoded)throws IOException{
		this(new Asn1Reader(encoded));
	}

	public byte[] getEncoded()throws IOException{
		Asn1Writer out=new Asn1Writer();
		out.writeOctets(encoded);
		return out.toBytes();
	}
}
