/*
 * Obtains a Kerberos service ticket for a given service principal and wraps it in an encoded
 * SPNEGO NegTokenInit for an HTTP Negotiate header. getSpnegoToken reads the TGT from the default
 * ticket cache, rebuilds it with a normal-principal client name and exchanges it for service
 * credentials. It also records the client and server names that getClient and getServer return
 * afterward. A second, private path rebuilds a TGT from Windows credential cache entries.
 */
package dk.melnovex.spnego.jaas;

import dk.melnovex.spnego.asn1.Spnego;
import dk.melnovex.spnego.asn1.KerberosUtil;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.windows.kerberos.WindowsCredentials;

import java.io.IOException;
import java.util.StringTokenizer;

import sun.security.krb5.Asn1Exception;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.Realm;
import sun.security.krb5.RealmException;
import sun.security.krb5.internal.HostAddresses;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.TicketFlags;

public class SpnegoClientCredentials {

	public final static String copyright =
		"(c) 2004 Example Corp. All Rights Reserved.";

	static {
		// Runs once at class load and, for the whole JVM, lets JGSS obtain credentials outside a
		// JAAS Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
	}

	private Log log = LogFactory.getLog(this.getClass().getName());
 
	private String client;
	private String server;
	
	public byte[] getSpnegoToken(String serverName) throws Exception {		
		// Null arguments select the default principal and cache, and a missing TGT becomes a
		// LoginException.
		Credentials creds = Credentials.acquireTGTFromCache(null, null);
		if (creds == null) throw new javax.security.auth.login.LoginException("no TGT was found in the ticket cache");
		if (log.isDebugEnabled()) {
			log.debug("aquireTGT ticket:\r\n" + creds);
		}

		// Rebuilds the credentials around the same ticket and session key with the client name
		// typed KRB_NT_PRINCIPAL. renewTill is copied only when present.
		PrincipalName clientPrincipal = new PrincipalName(creds.getClient().toString(), PrincipalName.KRB_NT_PRINCIPAL);
		creds = new Credentials(
			creds.getTicket(), 
			clientPrincipal, null,
			creds.getServer(), null,
			creds.getSessionKey(), 
			creds.getTicketFlags(), 
			new KerberosTime(creds.getAuthTime()),
			new KerberosTime(creds.getStartTime()), 
			new KerberosTime(creds.getEndTime()),
			creds.getRenewTill() == null ? null : new KerberosTime(creds.getRenewTill()), 
			new HostAddresses(creds.getClientAddresses()));
		if (log.isDebugEnabled()) {
			log.debug("clientPrincipal:\r\n" + clientPrincipal);
		}
		
		// Set before the service ticket request, so these keep their values even when that request
		// throws.
		client = clientPrincipal.toString();
		server = serverName;
		
		// Sends a TGS request for serverName using the rebuilt TGT.
		creds = Credentials.acquireServiceCreds(serverName, creds);
		if (log.isDebugEnabled()) {
			log.debug("aquireServiceCreds\r\n" + creds);
		}

		
		Spnego spnego = KerberosUtil.toSpnego(creds);
		if (log.isDebugEnabled()) {
			log.debug("SPNEGO token\r\n" + HexDump.xdump(spnego.getEncodedNegTokenInit()));
		}
		return spnego.getEncodedNegTokenInit();
	}
	
	// Builds a TGT from the Windows credential cache entries of type 3.
	private Credentials getWindowsCredentials() throws Asn1Exception, RealmException, IOException {
		String[] names = WindowsCredentials.getServiceNames();
		String hcTicketTemplate = null;
		Ticket hcTicket = null;
		WindowsCredentials hcWindowsCred = null;
		// Each name is split into four '@'-separated tokens: the first two form the lookup name,
		// followed by type and index. Fewer tokens throw NoSuchElementException. Later type-3
		// entries overwrite earlier ones, so the last one wins.
		for (int i = 0; i < names.length; i++) {
			hcTicketTemplate = names[i];
			StringTokenizer st = new StringTokenizer(hcTicketTemplate, "@");
			String sn = st.nextToken() + "@" + st.nextToken();
			int type = Integer.parseInt(st.nextToken());
			int index = Integer.parseInt(st.nextToken());
			if (type == 3) {
				hcWindowsCred = WindowsCredentials.getCredentials(sn, type, index);

				byte[] ticket = WindowsCredentials.getASN1EncodedKey(sn, type, index);
				if ( ticket != null ) {
					try {
						hcTicket = new Ticket(ticket);
					}
					catch ( Throwable t) {
						t.printStackTrace();
						throw new IOException("could not initialize ticket " + t);
					}
				}
			}
		}
		// Needs at least one type-3 entry with an encoded ticket. The ticket's server realm names
		// both principals and the krbtgt service.
		Realm hcTicketRealm = hcTicket.sname.getRealm();
		EncryptionKey hcSessionKey = new EncryptionKey(hcWindowsCred.getSessionKey(), hcWindowsCred.getSessionKeyType(), null);
		boolean[] rawFlags = hcWindowsCred.getTicketFlags();
		TicketFlags hckFlags = new TicketFlags(rawFlags);
		PrincipalName hckname = new PrincipalName(hcWindowsCred.getClientName()[0].toString(), PrincipalName.KRB_NT_PRINCIPAL, hcTicketRealm.toString());
		PrincipalName hcksname = new PrincipalName("krbtgt/" + hcTicketRealm, hcTicketRealm.toString());
		// The auth time is filled from the start time, and the address list is empty.
		Credentials hcwcred = new Credentials(
			hcTicket, 
			hckname, null,
			hcksname, null,
			hcSessionKey, 
			hckFlags,
			new KerberosTime(hcWindowsCred.getStartTime()),
			new KerberosTime(hcWindowsCred.getStartTime()),
			new KerberosTime(hcWindowsCred.getEndTime()),
			new KerberosTime(hcWindowsCred.getRenewUntil()), new HostAddresses());
		return hcwcred;
	}

	public String getClient() {
		return client;
	}

	public String getServer() {
		return server;
	}

}
