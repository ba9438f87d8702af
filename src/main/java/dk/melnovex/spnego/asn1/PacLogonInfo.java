/*
 * Decodes logon info NDR data in one fixed pass: fixed fields and string headers, then strings,
 * the group list, logon server and domain, the domain SID and extra SIDs. Every read advances
 * reader.index, so reordering or dropping a read shifts all later fields. NdrException, and
 * IllegalArgumentException from the count checks in PacGroupMemberships and PacExtraSids, both
 * surface as IOException.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;
import dk.melnovex.spnego.ndr.NdrException;
import dk.melnovex.spnego.utils.HexDump;

import java.io.IOException;

class PacLogonInfo {
	
	PacGroupMemberships groups;
	PacExtraSids extraSids;
	spnego_Sid logonDomainSid;
				
	long userRid;
	long primaryGroupRid;
    
	String userName;
	String fullName;
    String logonServer;
    String logonDomain;

     
	PacLogonInfo(NdrBuffer reader) throws IOException {
		
		// When the dk.melnovex.debug system property is true, a hex dump of the buffer is printed
		// first.
		if (Boolean.getBoolean("dk.melnovex.debug")) {
			System.out.println("PacLogonInfo***\r\n"+HexDump.xdump(reader.buf, reader.index, reader.index));
		}
		
		try {
			// leading fields that are skipped
			reader.readHyper();
			reader.readHyper();
			reader.readHyper();
			reader.readHyper();
			reader.readHyper();
			reader.readHyper();
			reader.readStringHeader();
			reader.readStringHeader();
			reader.readStringHeader();
			reader.readStringHeader();
			reader.readStringHeader();
			reader.readStringHeader();
			
			
			
			
			final long   account_rid_len = reader.readShort();
			final long   group_rid_len = reader.readShort();
			
			userRid = reader.readLong();
			primaryGroupRid = reader.readLong();
			
			final long   groupCount = reader.readLong();
			final long   user_flags = reader.readLong();
			final long   user_session_key_0x8 = reader.readLong();
			final long[] user_session_key = new long[4];
			
			for (int j=0; j<user_session_key.length; j++) {
				user_session_key[j] = reader.readLong();
			}
			
			reader.readStringHeader();							// logon server 
			reader.readStringHeader();							// logon domain
			
			final long unknown5 = reader.readLong();			// domain sid ref 
			final long[] uknown = new long[10];
			for (int j=0; j<uknown.length; j++) {
				uknown[j] = reader.readLong();
			}
			final long extraSidCount = reader.readLong();
			final long extra_sid_ref = reader.readLong(); 
			final long resources_groupsid_count = reader.readLong();
			final long resources_group_sid_ref = reader.readLong();
			reader.readLong();
			// The first two strings after the fixed fields are kept as user and full name, and the
			// next four are read only to move past them.
			userName = reader.readString();						// user name
			fullName = reader.readString();						// full name
			
			reader.readString();
			reader.readString();
			reader.readString();
			reader.readString();
			
			
			
			// With groupCount zero or less no group list is read and groups stays null.
			if (groupCount>0) {
				groups = new PacGroupMemberships(reader);
			}
			
			logonServer = reader.readString();						// logon srv
			logonDomain = reader.readString();						// logon domain
		
			logonDomainSid = new spnego_Sid(reader);			// domain sid
			
			// The loop below writes extraSidCount SIDs into an array that PacExtraSids sized from
			// its own count, so a larger outer count is refused first.
			if (extraSidCount>0) {
				extraSids = new PacExtraSids(reader);
				if (extraSidCount > extraSids.sids.length) {
					throw new IOException("invalid extra sid count "+extraSidCount);
				}
			}
			
			// When extraSidCount is zero or less the loop is skipped and extraSids stays null.
			for (int j=0; j<extraSidCount; j++) {
				extraSids.sids[j] = new spnego_Sid(reader);
			}
			
		} catch (NdrException ex) {
			throw new IOException("could not parse NDR string "+ex.toString());
		} catch (IllegalArgumentException ex) {
			throw new IOException("could not parse NDR data "+ex.toString());
		}
	}
}
