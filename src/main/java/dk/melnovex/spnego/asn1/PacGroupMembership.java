/*
 * Holds one group's rid and attribute flags, read in that order, and prints both in hex.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;

import java.math.BigInteger;

class PacGroupMembership {
	
	long rid;
	long attributes;
	
	static final long ATTR_MANDATORY = 0x00000001;
	static final long ATTR_ENABLED_BY_DEFAULT = 0x00000002;
	static final long ATTR_ENABLED = 0x00000004;
	
	PacGroupMembership(NdrBuffer reader) {
		this.rid = reader.readLong(); 
		this.attributes = reader.readLong();
	}
	
	/**
	 * A rid of 513 with attributes 7 prints as 0x201:0x7.
	 */
	public String toString() {
		return "0x"+new BigInteger(Long.toString(rid)).toString(16)+":0x"+new BigInteger(Long.toString(attributes)).toString(16);
	}
}
