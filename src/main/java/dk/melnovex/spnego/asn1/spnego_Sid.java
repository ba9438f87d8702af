package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;

/**
 * A SID kept in its LDAP binary form: revision, sub-authority count, 6-byte big-endian authority,
 * then the little-endian 32-bit sub-authorities. The string form is "S" and each sub-authority in
 * lower-case hex, joined by "-": S-1-5-21-3101237281-976478862-1966546996-1106 is written
 * S-15-b8d92021-3a33e28e-75372034-452.
 */
public class spnego_Sid {
	
	byte[] bytes;
	
	/**
	 * LDAP binary objectSid, kept as given.
	 */
	public spnego_Sid(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * NDR SID: a conformant count, then the same layout as the LDAP form. The count byte sets
	 * how many sub-authorities are read.
	 */
	spnego_Sid(NdrBuffer reader) {
		reader.readLong();
		byte[] head = new byte[8];
		reader.readOctets(head, 0, head.length);
		this.bytes = new byte[8+4*(head[1]&0xFF)];
		System.arraycopy(head, 0, this.bytes, 0, head.length);
		reader.readOctets(this.bytes, 8, this.bytes.length-8);
	}
	
	/**
	 * Parses the string form; revision 1 and authority 5 are assumed.
	 */
	public spnego_Sid(String sid) {
		String[] parts = sid.split("-");
		this.bytes = new byte[4+4*parts.length];
		this.bytes[0] = 1;
		this.bytes[1] = (byte)(parts.length-1);
		this.bytes[7] = 5;
		for (int j=1; j<parts.length; j++) {
			long value = Long.parseLong(parts[j], 16);
			for (int k=0; k<4; k++) {
				this.bytes[4+4*j+k] = (byte)(value>>(8*k));
			}
		}
	}
	
	public byte[] toBytes() {
		return bytes;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer("S");
		for (int j=0; j<(bytes[1]&0xFF); j++) {
			int value = 0;
			for (int k=3; k>=0; k--) {
				value = (value<<8) | (bytes[8+4*j+k]&0xFF);
			}
			buf.append('-').append(Integer.toHexString(value));
		}
		return buf.toString();
	}
}
