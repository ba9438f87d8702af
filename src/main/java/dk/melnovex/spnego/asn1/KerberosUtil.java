package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;
import dk.melnovex.windows.kerberos.NativeException;
import dk.melnovex.windows.kerberos.WindowsCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.security.auth.RefreshFailedException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

import sun.security.krb5.Asn1Exception;
import sun.security.krb5.Checksum;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptedData;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbApReq;
import sun.security.krb5.KrbAsReqBuilder;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.Realm;
import sun.security.krb5.internal.HostAddresses;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.TicketFlags;
import sun.security.krb5.internal.ktab.KeyTabConstants;
import sun.security.krb5.internal.ktab.KeyTabEntry;
import sun.security.krb5.internal.ktab.KeyTabOutputStream;

/**
 * Utility Class to generate SPNEGO AP-REQ
 * This class uses sun.security.krb5 classes.
 */
public class KerberosUtil {
    public static final String copyright = "(c) 2004 Example Vendor. All Rights Reserved.";

    private static Log log = LogFactory.getLog(Spnego.class);

    /**
     * Builds an AP-REQ without subkey or sequence number. The checksum is the fixed 24-byte block
     * below unless the system property dk.melnovex.spnego.ibmJdkUsedOnServerSide is true, in which case
     * null is passed.
     */
    static ApRequest createApReq(Credentials serviceCreds) throws Exception {


        // 24 byte initiator checksum to be part of AP-REQ to the server
        byte[] checksum = new byte[24];
        /*
        Bytes  0-3 (16) - Length of checksum
        Bytes  4-19 - Crypto System specific information (zeroed for Kerberos 5)
        Bytes 20-23 - Flags
        */
        checksum[0] = 16;
        // The length 16 is little-endian across bytes 0-3; bytes 4-23 keep Java's zero default, so
        // no flags are set.
        checksum[1] = 0;
        checksum[2] = 0;
        checksum[3] = 0;

        Checksum _recalc_checksum = null;

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // unset or any other value keeps the checksum.
        boolean ibmJdkUsedOnServerSide = Boolean.getBoolean("dk.melnovex.spnego.ibmJdkUsedOnServerSide");

        if (!ibmJdkUsedOnServerSide) {
            _recalc_checksum = new Checksum(checksum, 0);
        }

        KrbApReq t = new KrbApReq(
                serviceCreds,
                false, // useSubkey
                false, // useSequenceNumber
                false, //useGssMode
                _recalc_checksum);

        ApRequest krbApReq = new ApRequest(t.getMessage());

        return krbApReq;
    }

    static GssToken createKrbToken(Credentials serviceCreds) throws Exception {
        KerberosToken initToken = createInitToken(serviceCreds);
        GssToken krbToken = new GssToken(initToken);
        return krbToken;
    }

    static KerberosToken createInitToken(Credentials serviceCreds) throws Exception {
        ApRequest krbApReq = createApReq(serviceCreds);
        KerberosToken initToken = new KerberosToken(krbApReq);
        return initToken;
    }

    static InitialContextToken createNegToken(Credentials serviceCreds) throws Exception {
        GssToken krbToken = createKrbToken(serviceCreds);
        InitialContextToken negToken = new InitialContextToken(krbToken);
        return negToken;
    }

    /**
     * Each layer wraps the one built before it: AP-REQ, KerberosToken, GssToken, InitialContextToken,
     * NegTokenInit; toSpnego adds the outermost Spnego.
     */
    static NegTokenInit createSpnegoToken(Credentials serviceCreds) throws Exception {
        InitialContextToken negToken = createNegToken(serviceCreds);
        NegTokenInit spnegoToken = new NegTokenInit(negToken);
        return spnegoToken;
    }

    /**
     * turn Credentials (with an AP-REQ) into a SPNEGO
     *
     * @param serviceCreds credentials (from sun.security.krb5.KrbTgsRep.getCreds())
     * @return the AP REQ wrapped as an Spnego ASN1 data structure
     * @throws Exception if anything goes wrong
     */
    public static Spnego toSpnego(Credentials serviceCreds) throws Exception {
        NegTokenInit spnegoToken = createSpnegoToken(serviceCreds);
        Spnego spnego = new Spnego(spnegoToken);
        return spnego;
    }

    /**
     * Get a service ticket for an already acquired TGT. The steps are:
     * <ol>
     * <li>create a service PrincipalName
     * <li>create a PrincipalName
     * <li>create a new Credentials object
     * <li>use the new Credentials object to acquire a service ticket through Credentials.acquireServiceCreds
     * </ol>
     *
     * @param serviceName  with or without realm - "ldap/directory" or "ldap/directory@EXAMPLE.COM"
     * @param tgtTicketKey an existing, valid TGT (from acquireTgt or Credentials.acquireTGT)
     * @return the encoded SPNEGO NegTokenInit
     * @throws Exception if anything goes wrong
     */
    public static byte[] acquireServiceToken(String serviceName, Credentials tgtTicketKey) throws Exception {

        spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

        // parsed for validation only
        new PrincipalName(serviceName, PrincipalName.KRB_NT_SRV_HST);
        // The client is rebuilt as a KRB_NT_PRINCIPAL name from the TGT's client string, while
        // ticket, server, key and flags are carried over unchanged.
        PrincipalName clientPrincipal = new PrincipalName(tgtTicketKey.getClient().toString(), PrincipalName.KRB_NT_PRINCIPAL);

        if (log.isDebugEnabled()) log.debug("clientPrincipal***\r\n" + clientPrincipal);

        // Renew-till is optional: kt stays null when the TGT has none, while auth, start and end
        // times are wrapped without a check.
        KerberosTime kt = null;

        if (tgtTicketKey.getRenewTill() != null)
            kt = new KerberosTime(tgtTicketKey.getRenewTill());


        Credentials tgtClientCreds = new Credentials(tgtTicketKey.getTicket(),
                clientPrincipal, null,
                tgtTicketKey.getServer(), null,
                tgtTicketKey.getSessionKey(),
                tgtTicketKey.getTicketFlags(),
                new KerberosTime(tgtTicketKey.getAuthTime()),
                new KerberosTime(tgtTicketKey.getStartTime()),
                new KerberosTime(tgtTicketKey.getEndTime()),
                kt,
                new HostAddresses(tgtTicketKey.getClientAddresses()));

        // Taken only for the timing in the debug log below.
        long start = System.currentTimeMillis();

        if (log.isDebugEnabled()) log.debug("***TGT " + tgtClientCreds + " checkDelegate: " + tgtClientCreds.checkDelegate());

        // Performs the TGS exchange with the KDC; its failures reach the caller as exceptions.
        Credentials serviceCreds = Credentials.acquireServiceCreds(serviceName, tgtClientCreds);
        if (log.isDebugEnabled()) log.debug("Acquire ST (" + (System.currentTimeMillis() - start) + "ms)");
        if (log.isDebugEnabled()) log.debug("service credentials***\r\n" + serviceCreds);

        return toSpnego(serviceCreds).getEncodedNegTokenInit();

    }

    /**
     * Get a service ticket for an already acquired TGT. The steps are:
     * <ol>
     * <li>create a service PrincipalName
     * <li>create a PrincipalName
     * <li>create a new Credentials object
     * <li>use the new Credentials object to acquire a service ticket through Credentials.acquireServiceCreds
     * </ol>
     *
     * @param servicePrincipal  the service principal
     * @param tgtKerberosTicket an existing, valid TGT
     * @return the service ticket
     * @throws Exception if anything goes wrong
     */
    public static KerberosTicket acquireServiceTicket(KerberosPrincipal servicePrincipal, KerberosTicket tgtKerberosTicket) throws Exception {
        // PrincipalName parses the principal string; its toString form, not the caller's text, is
        // what is requested below.
        PrincipalName spn = new PrincipalName(servicePrincipal.toString(), PrincipalName.KRB_NT_SRV_HST);

        // The KerberosTicket is converted to Credentials and the result converted back, so callers
        // see only javax.security.auth.kerberos types.
        Credentials tgtTicketKey = toCredentials(tgtKerberosTicket);


        PrincipalName clientPrincipal = new PrincipalName(tgtTicketKey.getClient().toString(), PrincipalName.KRB_NT_PRINCIPAL);

        if (log.isDebugEnabled()) log.debug("clientPrincipal***\r\n" + clientPrincipal);

        KerberosTime kt = null;

        if (tgtTicketKey.getRenewTill() != null)
            kt = new KerberosTime(tgtTicketKey.getRenewTill());


        Credentials tgtClientCreds = new Credentials(tgtTicketKey.getTicket(),
                clientPrincipal, null,
                tgtTicketKey.getServer(), null,
                tgtTicketKey.getSessionKey(),
                tgtTicketKey.getTicketFlags(),
                new KerberosTime(tgtTicketKey.getAuthTime()),
                new KerberosTime(tgtTicketKey.getStartTime()),
                new KerberosTime(tgtTicketKey.getEndTime()),
                kt,
                new HostAddresses(tgtTicketKey.getClientAddresses()));

        long start = System.currentTimeMillis();

        if (log.isDebugEnabled()) log.debug("***TGT " + tgtClientCreds + " checkDelegate: " + tgtClientCreds.checkDelegate());

        Credentials serviceCreds = Credentials.acquireServiceCreds(spn.toString(), tgtClientCreds);
        if (log.isDebugEnabled()) log.debug("Acquire ST (" + (System.currentTimeMillis() - start) + "ms)");
        if (log.isDebugEnabled()) log.debug("service credentials***\r\n" + serviceCreds);

        return toKerberosTicket(serviceCreds);

    }


    /**
     * acquire a Kerberos ticket for a service denoted by a service principal name.
     * <ol>
     * <li>acquire a TGT from the Windows ticket cache</li>
     * <li>acquire a AP-REQ using the TGT from the Windows ticket cache</li>
     * </ol>
     *
     * @param serviceName The SPN - "ldap/directory", usually a LDAP or a DNS name
     * @return the encoded SPNEGO NegTokenInit
     * @throws Exception if anything goes wrong
     */
    public static byte[] acquireDefaultServiceToken(String serviceName) throws Exception {
        // The native TGT is fetched first; a LoginException from it stops the call before any
        // service request.
        return acquireServiceToken(serviceName, acquireNativeTgt());
    }

    /**
     * acquire a Ticket Granting Ticket from the native Windows ticket cache.
     *
     * @return the ticket granting ticket
     * @throws LoginException if the native credentials could not be read
     */
    public static Credentials acquireNativeTgt() throws Exception {

        spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

        WindowsCredentials cred;

        try {
            // The native failure is logged with its cause, but the LoginException thrown carries
            // only the message.
            cred = WindowsCredentials.getNativeWindowsCredentials();
        } catch (NativeException e) {
            log.error("could not get native credentials", e);
            throw new javax.security.auth.login.LoginException("could not get native credentials");
        }

        if (cred == null) throw new javax.security.auth.login.LoginException("no TGT's was found in native ticket cache");

        byte[] bytes = cred.getEncodedTicket();

        Ticket kerbTicket = new Ticket(bytes);

        Realm realm = new Realm(cred.getDomainName());
        EncryptionKey sessionKey = new EncryptionKey(cred.getSessionKey(),
                cred.getSessionKeyType(),
                (Integer) null);

        TicketFlags ticketFlags = new TicketFlags(cred.getTicketFlags());
        // Only the first entry of the client name is used.
        PrincipalName clientPrincipal = new PrincipalName(cred.getClientName()[0].toString(), PrincipalName.KRB_NT_PRINCIPAL);
        // The server is the TGS of the same realm, e.g. domain EXAMPLE.COM gives
        // krbtgt/EXAMPLE.COM.
        PrincipalName serverPrincipal = new PrincipalName("krbtgt/" + realm.toString());


        if (log.isDebugEnabled()) log.debug("sessionkey type " + sessionKey.getEType());

        // The start time also fills the auth-time slot, renew-until is wrapped without a null
        // check, and the empty HostAddresses leaves the TGT with no client addresses.
        Credentials crede = new Credentials(kerbTicket,
                clientPrincipal, null,
                serverPrincipal, null,
                sessionKey,
                ticketFlags,
                new KerberosTime(cred.getStartTime()),
                new KerberosTime(cred.getStartTime()),
                new KerberosTime(cred.getEndTime()),
                new KerberosTime(cred.getRenewUntil()),
                new HostAddresses());
        return crede;
    }

    /**
     * Same as acquireServiceToken(String, Credentials) except that the tgt is acquired with a key
     * derived from the password of the client principal.
     *
     * @param serviceName     the service name
     * @param clientPrincipal the client principal/user
     * @param userPassword    the password
     * @return the encoded SPNEGO NegTokenInit
     * @throws Exception if anything goes wrong
     */
    public static byte[] acquireServiceTokenFromKeytab(String serviceName, String clientPrincipal, String userPassword) throws Exception {
        spnego_LicenseManager.getInstance().checkUser(spnego_LicenseManager.reserved);

        KerberosPrincipal principal = new KerberosPrincipal(clientPrincipal);
        // No keytab is read here; the key is derived from userPassword as an AES128 key.
        KerberosKey sharedKey = new KerberosKey(principal, userPassword.toCharArray(), "AES128");

        EncryptionKey key = new EncryptionKeyData(sharedKey).toSunEncryptionKey();

        if (log.isDebugEnabled()) log.debug("EncryptionKey*** type " + key.getEType());

        if (log.isDebugEnabled()) log.debug("principal is " + principal);

        return acquireServiceToken(serviceName, acquireTgt(key, new PrincipalName(principal.toString())));
    }

    /**
     * acquire a ticket granting ticket for a client principal using its secret key.
     *
     * @param clientPrincipal client principal, e.g. user@EXAMPLE.COM
     * @param key             the secret key of the client principal
     * @return the ticket granting ticket
     */
    public static Credentials acquireTgt(EncryptionKey key, PrincipalName clientPrincipal)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, KrbException, IOException {

        Credentials crede = null;

        long start = System.currentTimeMillis();

        // try both known signatures of Credentials.acquireTGT
        try {
            // The array form is tried first; only a NoSuchMethodException from this lookup falls
            // back to the single-key form.
            Method m = Credentials.class.getMethod("acquireTGT", new Class[]{PrincipalName.class, EncryptionKey[].class});

            // Static method, so the target is null; an exception thrown by acquireTGT surfaces as
            // InvocationTargetException and is not retried with the other form.
            crede = (Credentials) m.invoke(null, new Object[]{clientPrincipal, new EncryptionKey[]{key}});
        }
        catch (NoSuchMethodException x2) {
            try {
                Method m = Credentials.class.getMethod("acquireTGT", new Class[]{PrincipalName.class, EncryptionKey.class});

                crede = (Credentials) m.invoke(null, new Object[]{clientPrincipal, key});
            }
            catch (NoSuchMethodException x3) {
                // Java 17 has neither form: an AS exchange from a keytab holding only this key,
                // written to a temporary file that is deleted once the exchange has read it.
                File keytab = File.createTempFile("spnego", ".keytab");
                try {
                    KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(keytab));
                    out.writeVersion(KeyTabConstants.KRB5_KT_VNO);
                    out.writeEntry(new KeyTabEntry(clientPrincipal, clientPrincipal.getRealm(), new KerberosTime(System.currentTimeMillis()),
                            key.getKeyVersionNumber() == null ? 0 : key.getKeyVersionNumber().intValue(), key.getEType(), key.getBytes()));
                    out.close();
                    // asked for as a KRB_NT_PRINCIPAL name, the type the TGS requests below give the client
                    crede = new KrbAsReqBuilder(new PrincipalName(clientPrincipal.toString(), PrincipalName.KRB_NT_PRINCIPAL),
                            KeyTab.getInstance(keytab)).action().getCreds();
                }
                finally {
                    keytab.delete();
                }
            }
        }


        if (log.isDebugEnabled()) log.debug("Acquire TGT (" + (System.currentTimeMillis() - start) + "ms)");
        if (log.isDebugEnabled()) log.debug("TGT credentials***\r\n" + crede);
        return crede;
    }

    /**
     * read the secret key from secret key table (keytab file), usually /etc/krb5.keytab as specified
     * by the /etc/krb5.conf parameter default_keytab
     *
     * @param spn        the service principal name
     * @param keytabName name of keytab file, eg. file:///etc/krb5.keytab
     * @return EncryptionKey
     */
    public static EncryptionKey[] readKeytabKeys(String spn, String keytabName) throws KrbException, IOException {

        PrincipalName serverPrinc = new PrincipalName(spn);

        // All keys found for the principal are returned; the callers in this class use only the
        // first.
        EncryptionKey[] secretKeys = EncryptionKey.acquireSecretKeys(serverPrinc, keytabName);
        return secretKeys;
    }

    private static EncryptedData extractEncryptedData(SpnegoContext spnegoContext) throws IOException, Asn1Exception, KrbException, IOException {
        byte[] apReq = spnegoContext.getApReq();

        ApRequest apReqData = new ApRequest(apReq);

        // The ticket field named transited holds field [3], the encrypted part; if the ticket
        // lacks it, enc is null and the next line throws NullPointerException.
        EncryptedDataAsn1  enc=apReqData.ticket.transited;
        EncryptedData encryptedTicketData=new EncryptedData(enc.encryptionType,enc.kvno,enc.cipher);

        return encryptedTicketData;
    }

    /**
     * decrypt context token using secret key table (keytab file), usually /etc/krb5.keytab as specified
     * by the /etc/krb5.conf parameter default_keytab
     *
     * @param spnegoContext        the context token to decrypt. This is issued by a client
     * @param servicePrincipalName the service principal name
     * @param keytabName           name of keytab file, eg. file:///etc/krb5.keytab
     * @return the authorization data of the decrypted ticket
     */
    public static AuthorizationData decryptContextToken(SpnegoContext spnegoContext, String servicePrincipalName, String keytabName) throws Exception {

        EncryptionKey[] keys = readKeytabKeys(servicePrincipalName, keytabName);
        // Only the first keytab entry is tried, whatever its encryption type; an empty array
        // throws ArrayIndexOutOfBoundsException here, before the null check.
        EncryptionKey key = keys[0];

        if (key == null) throw new java.io.IOException("could not find secret key in keytab file, please check default_keytab in krb5.conf and SPN name");

        EncryptedData encryptedTicketData = extractEncryptedData(spnegoContext);

        byte[] mdt = null;
        try {
            // The one-argument decrypt is tried first, then the two-argument form; both paths pass
            // the plaintext through reset before it is parsed.
            Method m1 = encryptedTicketData.getClass().getMethod("decrypt", new Class[]{EncryptionKey.class});
            mdt = (byte[]) m1.invoke(encryptedTicketData, new Object[]{key});
            mdt = encryptedTicketData.reset(mdt);
        }
        catch (NoSuchMethodException x) {

            Method m2 = encryptedTicketData.getClass().getMethod("decrypt", new Class[]{EncryptionKey.class, int.class});
            mdt = (byte[]) m2.invoke(encryptedTicketData, new Object[]{key, new Integer(0)});
            mdt = encryptedTicketData.reset(mdt);
        }

        // The decrypted bytes are parsed as EncTicketPart and only its authorization data is
        // returned.
        EncTicketPart encTicketPart = new EncTicketPart(mdt);

        return encTicketPart.authorizationData;

    }

    /**
     * derive an AES128 kerberos key from a password
     *
     * @param userPrincipal the user principal name in NT4 format (user@DOMAIN) or MSAD UPN format (user@domain.com)
     * @param userPassword  the password
     * @return the derived key
     */
    public static KerberosKey deriveKey(KerberosPrincipal userPrincipal, String userPassword) throws Exception {
        KerberosKey sharedKey = new KerberosKey(userPrincipal, userPassword.toCharArray(), "AES128");
        return sharedKey;
    }

    /**
     * acquire a kerberos ticket granting ticket for a derived key, see deriveKey()
     *
     * @param kerberosKey the derived key
     * @return the TGT as a KerberosTicket
     */
    public static KerberosTicket acquireTicketFromKey(KerberosKey kerberosKey) throws Exception {

        KerberosPrincipal principal = kerberosKey.getPrincipal();

        KerberosTicket kerberosTicket = toKerberosTicket(acquireTgt(new EncryptionKeyData(kerberosKey).toSunEncryptionKey(), new PrincipalName(principal.toString())));
        return kerberosTicket;
    }

    /**
     * acquire a kerberos ticket granting ticket for a keytab/user.
     *
     * @param userPrincipal the user principal name in NT4 format (user@DOMAIN) or MSAD UPN format (user@domain.com)
     * @param keytabName    name of the keytab file, eg. file:///etc/krb5.keytab
     * @return the TGT as a KerberosTicket
     */
    public static KerberosTicket acquireTicketFromKeytab(String userPrincipal, String keytabName) throws Exception {
        EncryptionKey[] keys = readKeytabKeys(userPrincipal, keytabName);

        // As in decryptContextToken, only keys[0] is used and an empty array fails with
        // ArrayIndexOutOfBoundsException.
        EncryptionKey key = keys[0];

        if (key == null) throw new java.io.IOException("could not find secret key in keytab file, please check the keytab and servicePrincipalName in the JAAS configuration");

        KerberosTicket kerberosTicket = toKerberosTicket(acquireTgt(key, new PrincipalName(userPrincipal)));
        return kerberosTicket;

    }

    /**
     * load the kerberos key of a user from a keytab.
     *
     * @param userPrincipal the user principal name in NT4 format (user@DOMAIN) or MSAD UPN format (user@domain.com)
     * @param keytabName    name of the keytab file, eg. file:///etc/krb5.keytab
     * @return the key as a KerberosKey
     */
    public static KerberosKey loadKeytabKey(String userPrincipal, String keytabName) throws Exception {

        KerberosPrincipal kp = new KerberosPrincipal(userPrincipal);

        EncryptionKey[] keys = readKeytabKeys(userPrincipal, keytabName);

        EncryptionKey key = keys[0];

        if (key == null) throw new java.io.IOException("could not find secret key in keytab file, please check the keytab and servicePrincipalName in the JAAS configuration");

        // getKeyVersionNumber() is unboxed, so a key with a null version number throws
        // NullPointerException.
        return new KerberosKey(kp, key.getBytes(), key.getEType(), key.getKeyVersionNumber().intValue());

    }

    /**
     * renew the TGT. A ticket that has not expired and is not renewable is returned as it is; a renewable one is
     * renewed while it is still valid, as an expired ticket can't be renewed; null is returned if renewal fails.
     */
    public static Credentials renewTicket(Credentials serviceTicket) throws RefreshFailedException {

    sun.security.krb5.Credentials newTicket=null;

    // An unexpired ticket that can't be renewed is returned as is.
    if (isTicketValid(serviceTicket) && !serviceTicket.isRenewable())
      return serviceTicket;

    // Every failure inside, including the RefreshFailedExceptions below and a null renew-till, is
    // caught and turned into a null return, so this method never throws RefreshFailedException.
    try {

    if (! serviceTicket.isRenewable())
        throw new javax.security.auth.RefreshFailedException("This ticket is not renewable");

      if ( System.currentTimeMillis() > serviceTicket.getRenewTill().getTime() )
        throw new javax.security.auth.RefreshFailedException("This ticket is past its last renewal time.");

    newTicket=serviceTicket.renew();


      if (log.isDebugEnabled()) log.debug("Renewed Kerberos Ticket");

    }
    catch (Exception e) {
      if (log.isDebugEnabled())
          log.debug("Ticket could not be renewed : " + e.getMessage());

      return null;
    }

    return newTicket;

    }

    /**
     * A null end time counts as valid; the comparison is strict, so the ticket is still valid at
     * its exact end millisecond.
     */
    private static boolean isTicketValid(Credentials ticket) {
            java.util.Date endTime = ticket.getEndTime();
            if (endTime != null) {
                if (System.currentTimeMillis() > endTime.getTime()) {
                    return false;
                }
                // else -> valid-ticket -> fall out.
            }
            // no-end-time? -> fall out, ticket is valid.
        return true;
    }

    /**
     * just for test convenience
     */
    public static void runDemo(String[] args) throws Exception {
        // Needs a reachable KDC that knows this fixed test principal and password.
        KerberosKey kerberosKey = deriveKey(new KerberosPrincipal("test@TEST.NET"), "password");
        KerberosTicket tgt = acquireTicketFromKey(kerberosKey);
        KerberosTicket ticket = acquireServiceTicket(new KerberosPrincipal("ldap@test.net"), tgt);

        System.out.println(ticket);

    }

    /**
     * Copies the fields one to one; the session key is passed as raw bytes plus its encryption
     * type.
     */
    static public KerberosTicket toKerberosTicket(Credentials creds) {

        EncryptionKey sessionKey = creds.getSessionKey();

        boolean[] flags = creds.getFlags();

        KerberosTicket kerberosTicket = new KerberosTicket(
                creds.getEncoded(),
                new KerberosPrincipal(creds.getClient().getName()),
                new KerberosPrincipal(creds.getServer().getName()),
                sessionKey.getBytes(),
                sessionKey.getEType(),
                flags,
                creds.getAuthTime(),
                creds.getStartTime(),
                creds.getEndTime(),
                creds.getRenewTill(),
                creds.getClientAddresses());

        return kerberosTicket;
    }

    /**
     * Builds Credentials from the ticket's encoding, client and server names as strings, session
     * key bytes and type, flags, times and addresses.
     */
    static public Credentials toCredentials(KerberosTicket kerberosTicket) throws Exception {


        Credentials serviceTicket = new Credentials(kerberosTicket.getEncoded(),
                kerberosTicket.getClient().getName(), null,
                kerberosTicket.getServer().getName(), null,
                kerberosTicket.getSessionKey().getEncoded(), // byte[]
                kerberosTicket.getSessionKeyType(),                                // int
                kerberosTicket.getFlags(),                                         // boolean []
                kerberosTicket.getAuthTime(),                                      // Date
                kerberosTicket.getStartTime(),                                     // Date
                kerberosTicket.getEndTime(),                                       // Date
                kerberosTicket.getRenewTill(),                                     // Date
                kerberosTicket.getClientAddresses());

        return serviceTicket;
    }


}
