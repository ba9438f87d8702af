/*
 * Produces SPNEGO tokens and ticket conversions on top of the IBM Kerberos classes. A TGT comes
 * from the native Windows ticket cache, a password, a keytab key or a KerberosKey.
 * acquireServiceToken uses that TGT to get service credentials, and createSpnego nests their
 * AP-REQ in the wrapper layers before encoding. On the accepting side, decryptAuthorizationData
 * decrypts the ticket in a context's AP-REQ with the keytab key and returns its authorization
 * data. toKerberosTicket and toCredentials convert between IBM Credentials and javax
 * KerberosTicket, and renewTicket renews credentials; debug lines print only when the system
 * property dk.melnovex.debug is "true".
 */
package dk.melnovex.spnego.asn1;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbApReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;

import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.utils.spnego_LicenseManager;
import dk.melnovex.windows.kerberos.NativeException;
import dk.melnovex.windows.kerberos.WindowsCredentials;

import java.io.IOException;
import java.util.Date;

import javax.security.auth.RefreshFailedException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

public class SpnegoIbmKerberos {
    public final static String COPYRIGHT =
	"(c) 2004 Example Vendor. All Rights Reserved.";

    /**
     * Only the encoded message of the IBM KrbApReq is kept, and ApRequest is built from those
     * bytes.
     */
    static ApRequest buildApReq(Credentials krbCredentials) throws Exception{
	byte[] APOptions = new byte[24];
	APOptions[0] = 16;
	APOptions[1] = 0;
	APOptions[2] = 0;
	APOptions[3] = 0;
	KrbApReq krbApReq = new KrbApReq(krbCredentials, true, true, true);
	return new ApRequest(krbApReq.getMessage());
    }
    static GssToken buildNegTokenInit(Credentials krbCredentials) throws Exception{
	return new GssToken(buildApReqToken(krbCredentials));
    }
    static KerberosToken buildApReqToken(Credentials krbCredentials) throws Exception{
	return new KerberosToken(buildApReq(krbCredentials));
    }
    static InitialContextToken buildNegTokenInitWrapper(Credentials krbCredentials) throws Exception{
	return new InitialContextToken(buildNegTokenInit(krbCredentials));
    }
    static NegTokenInit buildSpnegoWrapper(Credentials krbCredentials) throws Exception{
	return new NegTokenInit(buildNegTokenInitWrapper(krbCredentials));
    }
    /**
     * Nesting from the inside out: ApRequest, KerberosToken, GssToken, InitialContextToken,
     * NegTokenInit, Spnego. Each builder adds exactly one layer, so changing one layer does not
     * affect the others.
     */
    public static Spnego createSpnego(Credentials krbCredentials) throws Exception{
	return new Spnego( buildSpnegoWrapper(krbCredentials));
    }

    /**
     * host is passed on unchanged as the service principal name, together with the TGT from the
     * native cache.
     */
    public static byte[] createServiceToken(String host) throws Exception{
	return acquireServiceToken(host,getNativeCredentials());
    }
    /**
     * Builds Kerberos credentials from the TGT found in the native Windows ticket cache.
     *
     * @throws LoginException if the native ticket cache can not be read or holds no TGT
     */
    public static Credentials getNativeCredentials() throws Exception{
	WindowsCredentials windowsCredentials = null;
        try
        {
            windowsCredentials = WindowsCredentials.getNativeWindowsCredentials();
        }
        catch(NativeException e)
        {
            e.printStackTrace();
            throw new LoginException("could not get native tgt info");
        }
        if(windowsCredentials == null)
            throw new LoginException("no TGT's was found in native ticket cache");

	// The cached ticket, realm, session key and flags all come from the same WindowsCredentials
	// object; the key gets no version number (null).
	byte[] ticketEncoded = windowsCredentials.getEncodedTicket();

	Ticket krb5Ticket = new Ticket(ticketEncoded);
	Realm cRealm = new Realm(windowsCredentials.getDomainName());
	EncryptionKey encKey = new EncryptionKey(windowsCredentials.getSessionKey(), (windowsCredentials.getSessionKeyType()), null);        // Parse the ticket flags

        boolean flags[] = windowsCredentials.getTicketFlags();
        com.ibm.security.krb5.internal.TicketFlags ticketFlags = new com.ibm.security.krb5.internal.TicketFlags(flags);

        // name type 1: principal
        PrincipalName clientPrincipal = new PrincipalName( windowsCredentials.getClientName()[0].toString(), 1);
        // The server is the ticket-granting service of the client's realm, because the cached
        // ticket is a TGT.
        PrincipalName serverPrincipal = new PrincipalName("krbtgt/" + cRealm );

        // the auth time is taken from the start time
        KerberosTime authTime = new KerberosTime(windowsCredentials.getStartTime());
        KerberosTime startTime = new KerberosTime(windowsCredentials.getStartTime());
        KerberosTime endTime = new KerberosTime( windowsCredentials.getEndTime());
        KerberosTime renewTill = new KerberosTime(windowsCredentials.getRenewUntil());
        // No client addresses are set.
        HostAddresses clientAddresses  = new HostAddresses();

        return new Credentials(krb5Ticket, clientPrincipal, serverPrincipal, encKey, ticketFlags, authTime, startTime, endTime, renewTill, clientAddresses);
    }


    /**
     * Acquires a service ticket for the given service principal with the given TGT
     * and returns it wrapped as an encoded SPNEGO GssToken.
     */
    public static byte[] acquireServiceToken(String servicePrincipal,Credentials krbCredential) throws Exception{

	ServiceName krb5ServicePrincipal = new ServiceName( servicePrincipal );

        // name type 1: principal
        PrincipalName krb5Client = new PrincipalName( krbCredential.getClient().toString() , 1);
        if(Boolean.getBoolean("dk.melnovex.debug"))System.out.println("clientPrincipal***\r\n"+krb5Client);

        KerberosTime krb5RenewTill = null;
        // renew-till is optional, so it is wrapped only when present and otherwise passed as null.
        krb5RenewTill = (krbCredential.getRenewTill() != null) ? new KerberosTime(krbCredential.getRenewTill()) : null;
        Credentials krb5Credential = new Credentials(
                krbCredential.getTicket(),
                krb5Client,
                krbCredential.getServer(),
                krbCredential.getSessionKey(),
                krbCredential.getTicketFlags(),
                new KerberosTime(krbCredential.getAuthTime()),
                new KerberosTime(krbCredential.getStartTime()),
                new KerberosTime(krbCredential.getEndTime()),
                krb5RenewTill,
                new HostAddresses(krbCredential.getClientAddresses())
        );
	// This timing is used only for the debug line below.
	long l = System.currentTimeMillis();
        Credentials krb5CredentialForService = Credentials.acquireServiceCreds(new PrincipalName( servicePrincipal ), krb5Credential);
        if(Boolean.getBoolean("dk.melnovex.debug")){
            long l1 = System.currentTimeMillis();
            System.out.println("Acquire ST ("+(l1-l)+"ms)");
        }

        // From here on the service credentials take the place of the TGT; the bytes returned are
        // those of getEncodedNegTokenInit on the Spnego wrapper.
        return createSpnego(krb5CredentialForService).getEncodedNegTokenInit();
    }

    /**
     * Acquires a TGT for the client principal with the given password and then
     * an encoded SPNEGO token for the specified service principal.
     *
     * @param servicePrincipal name of the service, e.g. HTTP/host1@REALM
     * @param clientPrincipal client principal to authenticate
     * @param pw client principal password
     */
    public static byte[] acquireTgtToken(String servicePrincipal,
            String clientPrincipal, String pw) throws Exception {
	// The check runs before any Kerberos call, so if it throws, no TGT is requested.
	spnego_LicenseManager checkUser = spnego_LicenseManager.getInstance();
	checkUser.checkUser(spnego_LicenseManager.reserved);

	PrincipalName myKrb5Namo = new PrincipalName(clientPrincipal);
	// The password key is derived with the salt of the client principal, matching the principal
	// that acquireTGT is called for.
	EncryptionKey pwKey = new  EncryptionKey(pw,myKrb5Namo.getSalt());

	if(Boolean.getBoolean("dk.melnovex.debug"))System.out.println("EncryptionKey*** etype "+pwKey.getEType());
	if(Boolean.getBoolean("dk.melnovex.debug"))System.out.println("principal is "+myKrb5Namo);
	long i1 = System.currentTimeMillis();
	Credentials krbCredentials = Credentials.acquireTGT(myKrb5Namo, pwKey);
	if(Boolean.getBoolean("dk.melnovex.debug")){
	    long i2 = System.currentTimeMillis();
	    System.out.println("Acquire TGT ("+(i2-i1)+"ms)");
	}
        return acquireServiceToken(servicePrincipal,krbCredentials);
    }
    /**
     * Loads the secret key of the given principal from the keytab.
     */
    public static EncryptionKey loadEncryptionKey(String principal,String keyTab)throws Exception{
        // May return null; all three callers in this class check for that and throw IOException.
        EncryptionKey key = null;
        PrincipalName krb5Principal = new PrincipalName(principal);
        key = EncryptionKey.acquireSecretKey(krb5Principal, keyTab);
	return key;
    }
    static EncryptedData extractEncryptedData(SpnegoContext ctx) throws Exception{
	// The AP-REQ bytes are reparsed, and the type, key version and cipher of ticket.transited
	// become the IBM EncryptedData.
	byte[] apReq = ctx.getApReq();
	ApRequest apReqMessage = new ApRequest(apReq);
	EncryptedDataAsn1 eData = apReqMessage.ticket.transited;
	return new EncryptedData(eData.encryptionType,new Integer(eData.kvno),eData.cipher);
    }
    public static AuthorizationData decryptAuthorizationData(SpnegoContext ctx, String principal,String keyTab) throws Exception{
	EncryptionKey sKey = loadEncryptionKey(principal,keyTab);
	// Checked before decryption, so a missing keytab entry produces this message instead of a
	// failure inside decrypt.
	if(sKey == null)
	{
	    throw new IOException("could not find secret key in keytab file, please check the keytab and servicePrincipalName in the JAAS configuration");
	}
	EncryptedData eData = extractEncryptedData(ctx);
	byte[] plainText = eData.decrypt(sKey);
	// decrypt and reset run in this order on the same EncryptedData, and EncTicketPart parses the
	// result; the returned value is null when the ticket has no field 10.
	plainText = eData.reset(plainText,true);
	EncTicketPart auth = (new EncTicketPart(plainText));
	return auth.authorizationData;
    }


    public static KerberosTicket toKerberosTicket(Credentials krb5Credentials)  {

        EncryptionKey krb5SessionKey = krb5Credentials.getSessionKey();
        // Each Credentials field maps to the matching KerberosTicket argument; principals are
        // rebuilt from their name strings.
        return new KerberosTicket(krb5Credentials.getEncoded(),
                new KerberosPrincipal(krb5Credentials.getClient().getName()),
                new KerberosPrincipal(krb5Credentials.getServer().getName()),
                krb5SessionKey.getBytes(),
                krb5SessionKey.getEType(),
                krb5Credentials.getFlags(),
                krb5Credentials.getAuthTime(), krb5Credentials.getStartTime(), krb5Credentials.getEndTime(),
                krb5Credentials.getRenewTill(), krb5Credentials.getClientAddresses());
    }


    public static Credentials toCredentials(KerberosTicket ticket)  throws Exception {
        // Reverses toKerberosTicket, passing the session key as raw bytes plus its type.
        return new Credentials(
                ticket.getEncoded(), ticket.getClient().getName(), ticket.getServer().getName(), ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(),
                ticket.getFlags(), ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(), ticket.getRenewTill(), ticket.getClientAddresses());

    }
    /**
     * Acquires a TGT for the given principal with its secret key from the keytab.
     *
     * @throws IOException if the keytab holds no key for the principal
     */
    public static KerberosTicket acquireTgtFromKeytab(String principal,String keyTab)throws Exception{
	EncryptionKey key = loadEncryptionKey(principal,keyTab);
	if(key == null)
	{
	    throw new IOException("could not find secret key in keytab file, please check the keytab and servicePrincipalName in the JAAS configuration");
	}
        return toKerberosTicket(Credentials.acquireTGT(new PrincipalName(principal),key));

    }

    /**
     * Acquires a TGT for the principal of the given key.
     */
    public static KerberosTicket acquireTgtFromKey(KerberosKey kkey)throws Exception{
        // The key's version number is carried over as the kvno.
        EncryptionKey ekey = new EncryptionKey(kkey.getEncoded(), kkey.getKeyType(), new Integer(kkey.getVersionNumber()));
        String principal = kkey.getPrincipal().getName();
        return toKerberosTicket(Credentials.acquireTGT(new PrincipalName(principal),ekey));
    }

    public static KerberosTicket acquireServiceTicket(KerberosPrincipal server,KerberosTicket tgt)throws Exception{
        // The TGT is converted to IBM Credentials and used for the service request, and the result
        // is converted back to a KerberosTicket.
        return toKerberosTicket( Credentials.acquireServiceCreds(server.toString(), toCredentials(tgt)));
    }

    public static KerberosKey loadKerberosKey(String principal,String keyTab)throws Exception{
        EncryptionKey key = loadEncryptionKey(principal,keyTab);
	if(key == null)
	{
	    throw new IOException("could not find secret key in keytab file, please check the keytab and servicePrincipalName in the JAAS configuration");
	}
	else
	{
	    KerberosPrincipal kp = new KerberosPrincipal(principal);
	    // The KerberosKey carries the keytab key's bytes, type and version under the given
	    // principal name.
	    KerberosKey kkey = new KerberosKey(kp, key.getBytes(), key.getEType(), key.getKeyVersionNumber().intValue());
	    return kkey;
	}
    }
    /**
     * A ticket that has not expired and is not renewable is returned unchanged, as the same object.
     * A renewable one is renewed while it is still valid, as the KDC renews no expired ticket. Any
     * failure, including "not renewable" and "past renew-till", yields null. The
     * RefreshFailedExceptions thrown inside the try are caught below.
     */
    public static Credentials renewTicket(Credentials creds) throws RefreshFailedException{

        Credentials krbRenewed=null;
        // Expiry is judged by isNotExpired; a renewable ticket skips this shortcut and is renewed
        // even while still valid.
        if (isNotExpired(creds) && !creds.isRenewable()) {
            krbRenewed = creds;
            return krbRenewed;
        }

        try {
            if (!creds.isRenewable()){
                throw new RefreshFailedException("This ticket is not renewable");
            }
            // A renewable ticket whose end time has passed still reaches renew, as long as its
            // renew-till lies ahead.
            if (System.currentTimeMillis() > creds.getRenewTill().getTime()) {
        	    throw new RefreshFailedException("This ticket is past its last renewal time.");
            }
            krbRenewed = creds.renew();
            if(Boolean.getBoolean("dk.melnovex.debug"))
            System.out.println("Renewed Kerberos Ticket");
        }
        catch (Exception renewException) {
            krbRenewed = null;
            if(Boolean.getBoolean("dk.melnovex.debug"))
            System.out.println("Ticket could not be renewed : " + renewException.getMessage());
        }

        return krbRenewed;

    }

    /**
     * A null end time counts as not expired; the comparison is strict, so a ticket is still valid
     * in the exact millisecond of its end time.
     */
    private static boolean isNotExpired(Credentials creds) {
        Date d = creds.getEndTime();
        if (d != null) {
            if (System.currentTimeMillis() > d.getTime()) {
                return false;
            }
        }
	return true;
    }


    public static void main(String[] args) throws Exception{
	// Set before any Kerberos call so that the JAAS and krb5 configuration load from these files,
	// resolved against the working directory.
	System.setProperty("java.security.auth.login.config","spnego-jaas.conf");
	System.setProperty("java.security.krb5.conf","spnego-krb5.conf");
        KerberosKey key = new KerberosKey(new KerberosPrincipal("test@TEST.NET"),"password".toCharArray(),"AES128");
        // Runs the key-to-TGT-to-service-ticket path with a key derived from a fixed password.
        KerberosTicket ticket = acquireTgtFromKey(key);
        System.out.println("***TGT***\r\b"+ticket);
        ticket = acquireServiceTicket(new KerberosPrincipal("HTTP/webserver.test.net@TEST.NET"),ticket);
	System.out.println("***ST***\r\b"+ticket);
    }
}
