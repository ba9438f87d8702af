/*
 * Parses Kerberos authorization data from ASN.1 and exposes the logon details of a PAC inside it
 * as Properties. Either constructor reads the ad-type and ad-data fields, then passes the ad-data
 * bytes to AuthorizationList. AuthorizationList reads its own type and octet fields and, when both
 * match, has PacInfo split the PAC header into buffer entries. getLogonProperties walks
 * gss.authorizations.info and the logon-info entry found by PacInfo.getLogonInfo to fill the map.
 * readInt and readLong decode little-endian integers; PacInfo uses readInt for its header.
 */
package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1OctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1Sequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.ASN1TaggedObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERSequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Properties;
import java.util.Vector;

public final class AuthorizationData
{
    public static final String COPYRIGHT = "(c) 2004 Example Vendor. All Rights Reserved.";
    private Log log = dk.melnovex.spnego.utils.LogFactory.getLog(getClass().getName());
    int adType;
    byte adData[];
    public AuthorizationList authorizations;

    AuthorizationData(Asn1Element buffer)
        throws IOException
    {
        adType = 0;
        adData = null;
        authorizations = null;
        if(log.isDebugEnabled())
        {
            log.debug("AuthorizationData***\r\n" + HexDump.xdump(buffer.encode()));
        }
        // Only chunks[0] is used: its object is re-encoded and read again, and the first
        // readTagged consumes one leading element before the field loop starts.
        DERTaggedObject chunks[] = (DERTaggedObject[]) buffer.getStream().readSequence(1);
        Asn1Reader seqBuffer = new Asn1Reader(chunks[0].getObject().getEncoded());
        seqBuffer.readTagged();
        do
        {
            if(seqBuffer.available() <= 0)
                break;
            Asn1Element value = seqBuffer.readTagged();
            // Masking to one byte compares the full identifier octet: 160 is 0xA0, a
            // context-specific constructed [0], and 161 is 0xA1, the same for [1].
            int tag = value.getIntValue() & 0xff;
            Asn1Reader is = value.getStream();
            switch(tag)
            {
            case 160: 
                // If the element holds more than one value, each read overwrites adType, so the
                // last one wins; adData below behaves the same.
                while(is.available() > 0) 
                    adType = is.readEnumerated();
                break;

            case 161: 
                while(is.available() > 0) 
                    adData = is.readOctets();
                break;

            default:
                // Any other tag aborts the whole parse instead of being skipped.
                throw new IOException("didnt expect this data, tag " + tag);
            }
        } while(true);
        // The nested AuthorizationList is parsed only after the loop has read all fields, from the
        // bytes of the [1] field.
        Asn1Reader sbuffer = new Asn1Reader(adData);
        authorizations = new AuthorizationList(sbuffer);
    }

    AuthorizationData(Asn1Reader buffer)
        throws IOException
    {
        adType = 0;
        adData = null;
        authorizations = null;
        ASN1Sequence eD = (DERSequence)buffer.readSequence(1)[0];
        // Here tagNo is the plain tag number, so the cases are 0 and 1 rather than the 160/161
        // identifier octets of the other constructor; repeated tags overwrite and unknown tags
        // throw.
        for(int i = 0; i < eD.size(); i++)
            switch(((DERTaggedObject)eD.getObjectAt(i)).tagNo)
            {
            case 0:
                adType = DERInteger.getInstance(((DERTaggedObject)eD.getObjectAt(i)).getObject()).getValue().intValue();
                break;

            case 1:
                adData = ASN1OctetString.getInstance(((DERTaggedObject)eD.getObjectAt(i)).getObject()).getOctets();
                break;

            default:
                throw new IOException("didnt expect tag " + ((DERTaggedObject)eD.getObjectAt(i)).tagNo);
            }

        Asn1Reader sbuffer = new Asn1Reader(adData);
        authorizations = new AuthorizationList(sbuffer);
    }

    byte [] encode() throws IOException
    {
        // Every call throws IOException.
        throw new IOException("not supported");
    }

    public String toString()
    {
        try{
            // Because encode always throws, control reaches the catch, which rethrows as an
            // unchecked RuntimeException carrying only e.toString().
            return new String(Base64.encode(encode()));
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

	/**
	 * Reads eight bytes at offset as an unsigned little-endian long: bytes 01 00 00 00 00 00 00 00
	 * give 1, and the byte at offset+7 lands in the top bits. offset+8 must not exceed
	 * data.length, or ArrayIndexOutOfBoundsException follows.
	 */
	static long readLong(byte[] data, int offset) {
		return	(((long)data[offset+0]&0xFF)<<0) +
		(((long)data[offset+1]&0xFF)<<8)+
		(((long)data[offset+2]&0xFF)<<16)+
		(((long)data[offset+3]&0xFF)<<24)+
		(((long)data[offset+4]&0xFF)<<32)+
		(((long)data[offset+5]&0xFF)<<40)+
		(((long)data[offset+6]&0xFF)<<48)+
		(((long)data[offset+7]&0xFF)<<56);
	}
	
	/**
	 * Little-endian 32-bit read: bytes 10 00 00 00 give 16, and a last byte of 0x80 or higher
	 * yields a negative int, which PacInfo's count check rejects.
	 */
	static int readInt(byte[] data, int offset) {
		return ((data[offset+0]&0xFF)<<0)+
		((data[offset+1]&0xFF)<<8)+
		((data[offset+2]&0xFF)<<16)+
		((data[offset+3]&0xFF)<<24);
	}
	
	/**
	 * Requires gss.authorizations.info and its logon-info entry to exist; every value is copied
	 * out of that one PacLogonInfo.
	 */
	public static Properties getLogonProperties(AuthorizationData gss) throws Exception {
		
		Properties props = new Properties();
		
		spnego_Sid logonDomainSid = gss.authorizations.info.getLogonInfo().logonDomainSid;
		
		if (logonDomainSid != null) {
			props.put("logonDomainSid", logonDomainSid.toString());
		}
		
		Vector groups = new Vector();
		Vector roles = new Vector();
		
		if (gss.authorizations.info.getLogonInfo().groups != null) {
			PacGroupMembership[] entries = gss.authorizations.info.getLogonInfo().groups.entries;
			
			for (int j=0; j<entries.length; j++) {
				// Each group becomes the domain SID string, a dash and the rid in lowercase hex,
				// so rid 513 yields "<sid>-201".
				groups.addElement(logonDomainSid.toString()+"-"+new BigInteger(Long.toString(entries[j].rid)).toString(16));
			}
		}
		if (gss.authorizations.info.getLogonInfo().extraSids != null) {
			spnego_Sid[] entries = gss.authorizations.info.getLogonInfo().extraSids.sids;
			
			for (int j=0; j<entries.length; j++) {
				// Extra SIDs are added whole, after the domain groups, into the same list.
				groups.addElement(entries[j].toString().toString());
			}
		}
		// objectSids and roles are Vectors, and Properties.getProperty returns null for non-String
		// values, so readers must use get; roles receives no entries here.
		props.put("objectSids", groups);
		props.put("roles", roles);
		
		if (gss.authorizations.info.getLogonInfo().fullName != null) {
			props.put("fullName", gss.authorizations.info.getLogonInfo().fullName);
		}
		
		if (gss.authorizations.info.getLogonInfo().logonDomain != null) {
			props.put("logonDomain", gss.authorizations.info.getLogonInfo().logonDomain);
		}
		if (gss.authorizations.info.getLogonInfo().logonServer != null) {
			props.put("logonSrv", gss.authorizations.info.getLogonInfo().logonServer);
		}
		
		// Unlike the group rids, these two are stored in decimal, so rid 513 becomes "513".
		props.put("primaryGroupRid", Long.toString(gss.authorizations.info.getLogonInfo().primaryGroupRid));
		props.put("useridRid", Long.toString(gss.authorizations.info.getLogonInfo().userRid));
		
		if (gss.authorizations.info.getLogonInfo().userName != null) {
			props.put("userName", gss.authorizations.info.getLogonInfo().userName);
		}
		
		return props;
	}
}

/**
 * Holds the PacInfo read from an element with a type field [0] and octets [1]; info stays null
 * unless the octets are present and the type equals 0x80.
 */
final class AuthorizationList {
	
	static final int BUFFER_SIZE = 512;
	static final int SIGNATURE_LENGTH = 32;
	
	PacInfo info;
	
	
	
	AuthorizationList(Asn1Reader reader) throws IOException {
		
		// Only the first element of the outer sequence is parsed, and it must be a DERSequence.
		ASN1Sequence seq = (DERSequence)reader.readSequence(1)[0];
		
		byte[] signature = null;
		int pacType = -1;
		
		
		for (int j=0; j<seq.size(); j++) {
			
			final ASN1TaggedObject t = (DERTaggedObject)seq.getObjectAt(j);
			
			// Repeated tags overwrite earlier values; any tag other than 0 or 1 throws.
			switch(t.tagNo) {
			
			case 0:	
				pacType = DERInteger.getInstance(t.getObject()).getValue().intValue();
				break;
			case 1:
				signature = ASN1OctetString.getInstance(t.getObject()).getOctets();
				break;
			default:
				throw new IOException("didnt expect tag "+((DERTaggedObject)seq.getObjectAt(j)).tagNo);
			}
		}
		
		if (signature!=null && pacType==0x00000080) {
			// The octets held in signature are the bytes PacInfo parses as header plus entries.
			info = new PacInfo(signature);
		}
	}
	
	// PAC header: entry count, version and the list of buffer entries
	class PacInfo {
		
		int count;
		int version;
		PacBufferEntry[] entries;
		
		/**
		 * Layout read here: count at bytes 0-3, version at bytes 4-7, then count entries of 16
		 * bytes each, starting at offset 8.
		 */
		PacInfo(byte[] data) throws IOException {
			if (data.length < 8) {
				throw new IOException("PAC too short: "+data.length);
			}
			count = AuthorizationData.readInt(data, 0);
			// The bound keeps every entry inside data: with 40 bytes, (40-8)/16 = 2, so count 3 is
			// rejected before any entry is read.
			if (count < 0 || count > (data.length - 8) / 16) {
				throw new IOException("invalid PAC buffer count "+count);
			}
			entries = new PacBufferEntry[count];
			version = AuthorizationData.readInt(data, 4);
			for (int j=0; j<count; j++) {
				entries[j] = new PacBufferEntry(data, 8+j*16);
			}
		}
		
		/**
		 * Returns the logon info of the first entry with TYPE_LOGON_INFO, or null when no entry
		 * has that type.
		 */
		PacLogonInfo getLogonInfo() {
			for (int j=0; j<entries.length; j++) {
				if (entries[j].type == PacBufferEntry.TYPE_LOGON_INFO) {
					return entries[j].logonInfo;
				}
			} return null;
		}
	}
}
