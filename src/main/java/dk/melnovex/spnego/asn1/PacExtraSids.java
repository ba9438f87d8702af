/*
 * Reads an extra SID count, then an index and attribute pair per entry; sids is only sized here,
 * and PacLogonInfo fills it.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;

class PacExtraSids {
	
	spnego_Sid sids[] = null;
	
	long attributes[];
	long sidIndexes[];
	long count = 0;
	
	PacExtraSids(NdrBuffer reader) {
		this.count = reader.readLong();
		// Caps count at remaining bytes divided by eight, so 40 bytes left allow at most 5
		// entries.
		if (count < 0 || count > (reader.buf.length - reader.index) / 8) {
			throw new IllegalArgumentException("invalid extra sid count "+count);
		}
		this.sidIndexes = new long[(int)count];
		this.attributes = new long[(int)count];
		this.sids = new spnego_Sid[(int)count];
		
		for (int j=0; j<count; j++) {
			this.sidIndexes[j] = reader.readLong();
			this.attributes[j] = reader.readLong();
		}
	}
}
