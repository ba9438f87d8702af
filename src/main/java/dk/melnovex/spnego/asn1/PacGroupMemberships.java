/*
 * Reads a group count and then that many rid and attribute entries, in order.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;

class PacGroupMemberships {
	
	PacGroupMembership[] entries = null;
	
	PacGroupMemberships(NdrBuffer reader) {
		long groupCount = reader.readLong();
		
		// A count beyond remaining bytes divided by eight is refused before the array is sized.
		if (groupCount < 0 || groupCount > (reader.buf.length - reader.index) / 8) {
			throw new IllegalArgumentException("invalid group count "+groupCount);
		}
		
		this.entries = new PacGroupMembership[(int)groupCount];

		for (int j=0; j<groupCount; j++) {
			this.entries[j] = new PacGroupMembership(reader);
		}
	}
}
