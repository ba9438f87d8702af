/*
 * Parses one PAC buffer descriptor, with type, length and offset read at offset, offset+4 and
 * offset+8 of the PAC bytes. It copies the bounded slice and hands it to the parser for its type,
 * while other types keep only the raw bytes.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.ndr.NdrBuffer;

import java.io.IOException;

class PacBufferEntry {
	
	static final int TYPE_LOGON_INFO = 1;
	static final int TYPE_UPN_DNS_INFO = 6;
	static final int TYPE_CLIENT_INFO = 7;
	
	int type;
	int length;
	int offset;
	byte[] data;
	
	PacLogonInfo logonInfo;
	PacUpnDnsInfo upnDnsInfo;
	PacClientInfo clientInfo;
	
	PacBufferEntry(byte[] data, int offset) throws IOException {
		this.type = AuthorizationData.readInt(data, offset);
		this.length = AuthorizationData.readInt(data, offset+4);
		long bufferOffset = AuthorizationData.readLong(data, offset+8);
		// Length is checked against the bytes left after bufferOffset, so offset 100 with length
		// 50 in a 120-byte array is refused because 50 exceeds 20.
		if (length < 0 || bufferOffset < 0 || bufferOffset > data.length || length > data.length - bufferOffset) {
			throw new IOException("invalid PAC buffer bounds: offset "+bufferOffset+", length "+length);
		}
		this.offset = (int)bufferOffset;
		
		this.data = new byte[length];
		
		System.arraycopy(data, this.offset, this.data, 0, this.data.length);
		
		NdrBuffer ndr = new NdrBuffer(this.data, 0);
		
		switch(type) {
			
		case TYPE_LOGON_INFO:
			
			// The 20 header bytes below are read before size is checked, so a shorter buffer is
			// refused here.
			if (this.data.length < 20) {
				throw new IOException("invalid PAC logon info length "+length);
			}
			ndr.readShort();
			ndr.readShort();
			ndr.readLong();
			long size = ndr.readHyper();
			ndr.readLong();
			
			// size counts four bytes beyond the payload copied below, so size 4 gives an empty
			// buffer, and a size under 4 or longer than what remains is refused.
			if (size < 4 || size - 4 > this.data.length - ndr.index) {
				throw new IOException("invalid PAC logon info size "+size);
			}
			
			byte[] buffer = new byte[(int)size-4];
			ndr.readOctets(buffer, 0, buffer.length);
			
			this.logonInfo = new PacLogonInfo(new NdrBuffer(buffer, 0));
			break;
			
		case TYPE_CLIENT_INFO:
			this.clientInfo = new PacClientInfo(this.data);
			break;

		case TYPE_UPN_DNS_INFO:
			this.upnDnsInfo = new PacUpnDnsInfo(this.data);
			break;
		}
	}
}
