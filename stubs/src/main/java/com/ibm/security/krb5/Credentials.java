package com.ibm.security.krb5;

import java.net.InetAddress;
import java.util.Date;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * Stand-in for the IBM JDK's Kerberos class of this name, which this machine (a Sun/OpenJDK JVM) does
 * not have. The project takes this path only on an IBM JVM; here every member says that it is not
 * available.
 */
public class Credentials {

	public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey key, TicketFlags flags,
			KerberosTime authTime, KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, HostAddresses addresses) {
		throw Asn1Exception.notAvailable();
	}

	public Credentials(byte[] encoded, String client, String server, byte[] key, int keyType, boolean[] flags,
			Date authTime, Date startTime, Date endTime, Date renewTill, InetAddress[] addresses) {
		throw Asn1Exception.notAvailable();
	}

	public static Credentials acquireTGT(PrincipalName client, EncryptionKey key) {
		throw Asn1Exception.notAvailable();
	}

	public static Credentials acquireServiceCreds(PrincipalName service, Credentials tgt) {
		throw Asn1Exception.notAvailable();
	}

	public static Credentials acquireServiceCreds(String service, Credentials tgt) {
		throw Asn1Exception.notAvailable();
	}

	public PrincipalName getClient() {
		throw Asn1Exception.notAvailable();
	}

	public PrincipalName getServer() {
		throw Asn1Exception.notAvailable();
	}

	public Ticket getTicket() {
		throw Asn1Exception.notAvailable();
	}

	public EncryptionKey getSessionKey() {
		throw Asn1Exception.notAvailable();
	}

	public TicketFlags getTicketFlags() {
		throw Asn1Exception.notAvailable();
	}

	public boolean[] getFlags() {
		throw Asn1Exception.notAvailable();
	}

	public byte[] getEncoded() {
		throw Asn1Exception.notAvailable();
	}

	public Date getAuthTime() {
		throw Asn1Exception.notAvailable();
	}

	public Date getStartTime() {
		throw Asn1Exception.notAvailable();
	}

	public Date getEndTime() {
		throw Asn1Exception.notAvailable();
	}

	public Date getRenewTill() {
		throw Asn1Exception.notAvailable();
	}

	public InetAddress[] getClientAddresses() {
		throw Asn1Exception.notAvailable();
	}

	public boolean isRenewable() {
		throw Asn1Exception.notAvailable();
	}

	public Credentials renew() {
		throw Asn1Exception.notAvailable();
	}
}
