/*
 * Builds a signed XML document in an XML-signature layout, plus helpers for PKCS12 keystores,
 * certificate key-usage checks and XML escaping. The three sign*Document methods add action,
 * subject and time entries to a Properties map through withSigningProperties, then hand it to
 * buildSignature. buildSignature first renders the properties as an Object element, takes a SHA-1
 * digest of that exact string inside SignedInfo, signs the SignedInfo string with SHA1withRSA, and
 * appends KeyInfo built from the certificate chain. The caller's Properties object is changed in
 * place and is not copied.
 */
package dk.melnovex.spnego.crypto;

import dk.melnovex.spnego.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class XmlSignatureUtil {

    public static final String COPYRIGHT = "(c) 2004 Example Software Ltd. All Rights Reserved.";
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    /**
     * Property names written as Name elements under SignatureProperties; this class itself sets
     * only signtext, signingtime, ipaddress, cpr-cvr and action, and any others appear only if the
     * caller puts them in the map.
     */
    public static final String IP_ADDRESS_PROPERTY = "ipaddress";
    public static final String SIGN_TEXT_PROPERTY = "signtext";
    public static final String SIGNING_TIME_PROPERTY = "signingtime";
    public static final String CPR_CVR_PROPERTY = "cpr-cvr";
    public static final String PID_PROPERTY = "pid";
    public static final String SUBJECT_ID_PROPERTY = "subject-id";
    public static final String EMAIL_PROPERTY = "email";
    public static final String ACTION_PROPERTY = "action";
    /**
     * Values stored under ACTION_PROPERTY by signLogonDocument, signSsoDocument and
     * signActionDocument respectively.
     */
    public static final String LOGON_ACTION = "logon";
    public static final String SSO_ACTION = "sso";
    public static final String SIGN_ACTION = "sign";
    public static final String OCES_SIGNATURE_ID = "OCESOpenSign";
    /**
     * Both keystore methods use PKCS12, but only rewriteKeyStore asks for the "BC" provider by
     * name, so it throws NoSuchProviderException unless that provider is registered.
     */
    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String PROVIDER_NAME = "BC";

    /**
     * Compares byte by byte after a length check, so two empty arrays are equal; a null argument
     * throws NullPointerException.
     */
    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return(false);
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return(false);
            }
        }
        return(true);
    }

    /**
     * Uses the default provider for PKCS12; the stream is closed in finally whether or not load
     * fails, and an error from close is discarded.
     */
    public static KeyStore loadKeyStore(File file, char[] password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyStore rtn = KeyStore.getInstance(KEYSTORE_TYPE);
        FileInputStream inS = new FileInputStream(file);
        try {
            rtn.load(inS, password);
        } finally {
            try {
                inS.close();
            } catch (IOException nd) {
            }
        }
        return (rtn);
    }

    /**
     * Re-saves a PKCS12 file under a new store password: every entry is read with storeIn, copied
     * into a fresh in-memory store, and written back to the same file with storeOut. The input
     * stream is closed before the FileOutputStream is opened, because opening it truncates the
     * file. storeIn is also used as each key's password, so keys protected by a different password
     * make getKey fail before anything is written.
     */
    public static void rewriteKeyStore(String fileName, String storeIn, String storeOut)
            throws IOException, CertificateException, KeyStoreException, UnrecoverableKeyException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
        KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
        FileInputStream fis = new FileInputStream(fileName);
        try {
            keystore.load(fis, storeIn.toCharArray());
        } finally {
            try {
                fis.close();
            } catch (IOException nf) {
            }
        }

        String[] aliases = XmlSignatureUtil.getAliases(keystore);
        PrivateKey[] keys = new PrivateKey[aliases.length];
        Certificate[][] certs = new Certificate[aliases.length][];

        for (int i = 0; i < aliases.length; i++) {
            certs[i] = keystore.getCertificateChain(aliases[i]);
            keys[i] = (PrivateKey) keystore.getKey(aliases[i], storeIn.toCharArray());
        }

        KeyStore restored = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
        // load(null, null) initialises an empty store; setting entries on an unloaded KeyStore
        // throws KeyStoreException.
        restored.load(null, null);

        for (int i = 0; i < aliases.length; i++) {
            // getKey returns null for certificate-only aliases, so those are copied as trusted
            // certificate entries, without a chain.
            if (keys[i] == null) {
                restored.setCertificateEntry(aliases[i], keystore.getCertificate(aliases[i]));
            } else {
                restored.setKeyEntry(aliases[i], keys[i], null, certs[i]);
            }
        }

        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            restored.store(fos, storeOut.toCharArray());
        } finally {
            try {
                fos.close();
            } catch (IOException ne) {
            }
        }
    }

    /**
     * The cast throws ClassCastException if the alias holds a non-private key, such as a secret
     * key entry.
     */
    public static PrivateKey getPrivateKey(KeyStore keyStore, String alias, char[] password) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return (PrivateKey) keyStore.getKey(alias, password);
    }

    /**
     * Copies the alias enumeration into an array in the keystore's enumeration order; an empty
     * store gives a zero-length array.
     */
    public static String[] getAliases(KeyStore keyStore) throws KeyStoreException {
        Enumeration enu = keyStore.aliases();
        Vector holder = new Vector();

        while (enu.hasMoreElements()) {
            holder.addElement(enu.nextElement().toString());
        }
        String[] rtn = new String[holder.size()];
        holder.copyInto(rtn);
        return (rtn);
    }

    /**
     * Returns the first alias in enumeration order that holds a key entry, skipping
     * certificate-only entries, or null when there is none.
     */
    public static String getFirstKeyAlias(KeyStore keyStore) throws KeyStoreException {
        String[] all = getAliases(keyStore);

        for (int i = 0; i < all.length; i++) {
            if (keyStore.isKeyEntry(all[i])) {
                return (all[i]);
            }
        }
        return (null);
    }

    /**
     * Renders the Object element whose digest SignedInfo covers. It also writes into
     * signingProperties: signtext (Base64 of the UTF-8 text, only when signText is non-null), a
     * fresh signingtime that replaces the one set by withSigningProperties, and ipaddress when the
     * local host resolves. Entries are emitted in Hashtable key order, not insertion order.
     */
    private static String buildSignedInfoObject(Properties signingProperties, String signText) throws UnsupportedEncodingException {
        StringBuffer rtn = new StringBuffer();

        if (signingProperties == null) {
            signingProperties = new Properties();
        }

        rtn.append("<Object ID=\"SignedInfo\">");
        rtn.append("<SignatureProperties>");

        if (signText != null) {
            signingProperties.put(SIGN_TEXT_PROPERTY, new String(Base64.encode(signText.getBytes("UTF8"))));
        }

        signingProperties.put(SIGNING_TIME_PROPERTY, Long.toString(System.currentTimeMillis()));
        // Any failure to resolve the local host is swallowed, so the document is still produced,
        // just without ipaddress.
        try {
            // add the local IP address if it can be resolved
            signingProperties.put(IP_ADDRESS_PROPERTY, InetAddress.getLocalHost().getHostAddress());
        } catch (java.lang.Throwable ignore) {
        }

        if (signingProperties != null) {
            Enumeration en = signingProperties.keys();

            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                String value = signingProperties.getProperty(name);

                rtn.append("<SignatureProperty>");
                rtn.append("<Name>");
                rtn.append(escapeXml(name));
                rtn.append("</Name>");
                rtn.append("<Value>");
                rtn.append(escapeXml(value));
                rtn.append("</Value>");
                rtn.append("</SignatureProperty>");
            }
        }

        rtn.append("</SignatureProperties>");
        rtn.append("</Object>");
        return (rtn.toString());
    }

    /**
     * Creates a new MessageDigest on each call and returns the 20-byte SHA-1 hash of the whole
     * buffer.
     */
    public static byte[] sha1Digest(byte[] buf) throws NoSuchProviderException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA1");
        return (digester.digest(buf));
    }

    /**
     * Signs raw bytes with MD5withRSA; this sits apart from the XML path, which signs with
     * SHA1withRSA in buildSignatureValue, so verify must be paired with this method.
     */
    public static byte[] sign(byte[] buf, PrivateKey key) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException {
        Signature signing = Signature.getInstance("MD5withRSA");
        signing.initSign(key);
        signing.update(buf);
        return (signing.sign());
    }

    public static boolean verify(byte[] signatureValue, byte[] buf, PublicKey key) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException {
        Signature signing = Signature.getInstance("MD5withRSA");
        signing.initVerify(key);
        signing.update(buf);
        return (signing.verify(signatureValue));
    }

    /**
     * The DigestValue is SHA-1 over the exact UTF-8 bytes of signedInfoObject, so the Object text
     * appended later by buildSignature must be that same string, character for character.
     */
    private static String buildSignedInfo(String signedInfoObject) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException {
        StringBuffer rtn = new StringBuffer();

        rtn.append("<SignedInfo>");
        rtn.append("<SignatureMethod Algorithm=\"http://www.w3c.org/2000/09/xmldsig#rsa-sha1\" />");
        rtn.append("<Reference URI=\"#SignedInfo\">");
        rtn.append("<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>");
        rtn.append("<DigestMethod Algorithm=\"http://www.w3c.org/2000/09/xmldsig#sha1\"/>");
        rtn.append("<DigestValue>");
        rtn.append(computeDigestBase64(signedInfoObject));
        rtn.append("</DigestValue>");
        rtn.append("</Reference>");
        rtn.append("</SignedInfo>");
        return (rtn.toString());
    }

    private static String computeDigestBase64(String signedInfoObject) throws NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
        return (new String(Base64.encode(sha1Digest(signedInfoObject.getBytes("UTF8")))));
    }

    /**
     * Order matters: the Object string is built first because SignedInfo embeds its digest, and
     * SignedInfo must be final before it is signed. The same signedInfoObject and signedInfo
     * strings are then appended unchanged so the digest and signature match the bytes in the
     * output.
     */
    private static String buildSignature(Properties signingProperties, String signText, Certificate[] chain, PrivateKey key)
            throws CertificateEncodingException, SignatureException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        StringBuffer rtn = new StringBuffer();

        rtn.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        rtn.append("<Signature id=\"OCESOpenSign\" xmlns=\"http://www.w3c.org/2000/09/xmldsig#\">");

        String signedInfoObject = buildSignedInfoObject(signingProperties, signText);
        String signedInfo = buildSignedInfo(signedInfoObject);

        rtn.append(signedInfo);
        rtn.append(buildKeyInfo(chain));
        rtn.append(buildSignatureValue(signedInfo, key));
        rtn.append(signedInfoObject);
        rtn.append("</Signature>");
        return (rtn.toString());
    }

    /**
     * Index 0 of getKeyUsage is the digitalSignature bit in X.509 KeyUsage order; the method
     * returns null when the certificate has no KeyUsage extension.
     */
    public static boolean hasDigitalSignatureUsage(X509Certificate cert) throws SignatureException {
        if (cert.getKeyUsage() == null) {
            // no key usage for the certificate, damn
            return (false);
        }
        if (cert.getKeyUsage()[0] == false) {
            // no digital signature for you!
            return (false);
        }
        return (true);
    }

    /**
     * Tests bits 0 to 6 in the fixed order shown; bits 7 and 8 are not reported. Each name is
     * padded with spaces on both sides, so, for example, bits 0 and 2 give " digitalSignature
     * keyEncipherment " and trim leaves two spaces between the words.
     */
    public static String describeKeyUsage(X509Certificate cert) throws SignatureException {
        if (cert.getKeyUsage() == null) {
            return ("no key usage defined for certificate");
        }

        StringBuffer sb = new StringBuffer();

        if (cert.getKeyUsage()[0] == true) {
            sb.append(" digitalSignature ");
        }
        if (cert.getKeyUsage()[6] == true) {
            sb.append(" cRLSign ");
        }
        if (cert.getKeyUsage()[3] == true) {
            sb.append(" dataEncipherment ");
        }
        if (cert.getKeyUsage()[4] == true) {
            sb.append(" keyAgreement ");
        }
        if (cert.getKeyUsage()[5] == true) {
            sb.append(" keyCertSign ");
        }
        if (cert.getKeyUsage()[2] == true) {
            sb.append(" keyEncipherment ");
        }
        if (cert.getKeyUsage()[1] == true) {
            sb.append(" nonRepudiation ");
        }
        return (sb.toString().trim());
    }

    /**
     * Keeps the longest chain seen; a tie keeps the earlier one, so lengths 1, 3, 3 return the
     * first length-3 chain. The first alias's chain is taken even when null, and a later non-null
     * chain then replaces it; an empty store returns null.
     */
    public static Certificate[] getLongestCertificateChain(KeyStore keyStore) throws KeyStoreException {
        String[] aliases = XmlSignatureUtil.getAliases(keyStore);
        Certificate[] chain = null;

        for (int i = 0; i < aliases.length; i++) {
            Certificate[] nuChain = keyStore.getCertificateChain(aliases[i]);

            if (chain == null) {
                chain = nuChain;
            } else {
                if (nuChain == null) {
                    continue;
                }
                if (chain.length < nuChain.length) {
                    // this one is bigger
                    chain = nuChain;
                }
            }
        }
        return (chain);
    }

    /**
     * Signs the UTF-8 bytes of signedInfo with SHA1withRSA and Base64-encodes the raw signature.
     */
    private static String buildSignatureValue(String signedInfo, PrivateKey key) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        StringBuffer rtn = new StringBuffer();

        rtn.append("<SignatureValue>");
        Signature signing = Signature.getInstance("SHA1withRSA");
        signing.initSign(key);
        signing.update(signedInfo.getBytes("UTF8"));
        rtn.append(new String(Base64.encode(signing.sign())));
        rtn.append("</SignatureValue>");
        return (rtn.toString());
    }

    /**
     * Emits the certificate's encoded (DER) form in Base64.
     */
    private static String buildX509Certificate(Certificate cert) throws CertificateEncodingException {
        StringBuffer rtn = new StringBuffer();
        rtn.append("<X509Certificate>");
        rtn.append(new String(Base64.encode(cert.getEncoded())));
        rtn.append("</X509Certificate>");
        return (rtn.toString());
    }

    private static String buildX509SKI(X509Certificate cert) throws CertificateEncodingException {
        StringBuffer rtn = new StringBuffer();
        byte[] ski = cert.getExtensionValue("2.5.29.14");

        if (ski != null) {
            rtn.append("<X509SKI>");
            rtn.append(new String(Base64.encode(ski)));
            rtn.append("</X509SKI>");
        }
        return (rtn.toString());
    }

    /**
     * chain[0] is taken as the signer's certificate and must be an X509Certificate; its issuer and
     * serial, optional SKI and subject come first, then every chain certificate in chain order,
     * each preceded by comments giving its subject and issuer.
     */
    private static String buildX509Data(Certificate[] chain) throws CertificateEncodingException {
        StringBuffer rtn = new StringBuffer();
        X509Certificate userCertificate = (X509Certificate) chain[0];

        rtn.append("<X509Data>");
        rtn.append("<X509IssuerSerial>");

        rtn.append("<X509IssuerName>");
        rtn.append(escapeXml(userCertificate.getIssuerDN().getName()));
        rtn.append("</X509IssuerName>");

        rtn.append("<X509SerialNumber>");
        rtn.append(userCertificate.getSerialNumber());
        rtn.append("</X509SerialNumber>");

        rtn.append("</X509IssuerSerial>");

        rtn.append(buildX509SKI(userCertificate));

        rtn.append("<X509SubjectName>");
        rtn.append(escapeXml(userCertificate.getSubjectDN().getName()));
        rtn.append("</X509SubjectName>");

        if (chain != null) {
            rtn.append("<!-- certificate chain -->");
            for (int i = 0; i < chain.length; i++) {
                rtn.append("<!-- subject " + ((X509Certificate) chain[i]).getSubjectDN() + " -->");
                rtn.append("<!-- issuer " + ((X509Certificate) chain[i]).getIssuerDN() + " -->");
                rtn.append(buildX509Certificate(chain[i]));
            }
        }
        rtn.append("</X509Data>");
        return (rtn.toString());
    }

    private static String buildKeyInfo(Certificate[] chain) throws CertificateEncodingException {
        StringBuffer rtn = new StringBuffer();
        rtn.append("<KeyInfo>");
        rtn.append(buildX509Data(chain));
        rtn.append("</KeyInfo>");
        return (rtn.toString());
    }

    /**
     * Returns the same map it was given, or a new one when input is null; action is always set,
     * while cpr-cvr is set only for a non-null subjectId.
     */
    private static Properties withSigningProperties(Properties input, String subjectId, String action) {
        if (input == null) {
            input = new Properties();
        }
        // This signingtime is overwritten again in buildSignedInfoObject, so the emitted value is
        // the later timestamp.
        input.put(SIGNING_TIME_PROPERTY, String.valueOf(System.currentTimeMillis()));

        input.put(ACTION_PROPERTY, action);

        if (subjectId != null) {
            input.put(CPR_CVR_PROPERTY, subjectId);
        }
        return (input);
    }

    /**
     * Passes the literal "sso" as the sign text, so it appears Base64-encoded under signtext.
     */
    public static String signSsoDocument(Certificate[] chain, PrivateKey key, X509Certificate groupCert, String subjectId, Properties signingProperties)
            throws CertificateEncodingException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        return (buildSignature(withSigningProperties(signingProperties, subjectId, SSO_ACTION), "sso", chain, key));
    }

    /**
     * Passes the literal "logon" as the sign text, stored Base64-encoded under signtext.
     */
    public static String signLogonDocument(Certificate[] chain, String subjectId, PrivateKey key, Properties signingProperties) throws CertificateEncodingException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        if (signingProperties == null) {
            signingProperties = new Properties();
        }
        return (buildSignature(withSigningProperties(signingProperties, subjectId, LOGON_ACTION), "logon", chain, key));
    }

    /**
     * xmls becomes the signtext entry, as Base64 of its UTF-8 bytes; a null xmls leaves signtext
     * out.
     */
    public static String signActionDocument(Certificate[] chain, String subjectId, PrivateKey key, String xmls, Properties signingProperties) throws CertificateEncodingException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        return (buildSignature(withSigningProperties(signingProperties, subjectId, SIGN_ACTION), xmls, chain, key));
    }

    /**
     * Replaces the five XML special characters, for example a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;; a null input throws NullPointerException.
     */
    public static String escapeXml(String input) {
        StringBuffer rtn = new StringBuffer();

        for (int i = 0; i < input.length(); i++) {
            switch (input.charAt(i)) {
                case '<':
                    rtn.append("&lt;");
                    break;
                case '>':
                    rtn.append("&gt;");
                    break;
                case '\"':
                    rtn.append("&quot;");
                    break;
                case '&':
                    rtn.append("&amp;");
                    break;
                case '\'':
                    rtn.append("&apos;");
                    break;
                default:
                    rtn.append(input.charAt(i));
            }
        }
        return (rtn.toString());
    }

    /**
     * &amp; is replaced last so that text escaped twice only loses one level: "&amp;lt;" becomes
     * "&lt;" and not "<". This makes it the inverse of escapeXml.
     */
    public static String unescapeXml(String input) {
        String rtn = input;

        rtn = XmlSignatureUtil.replaceEntity(rtn, "&lt;", "<");
        rtn = XmlSignatureUtil.replaceEntity(rtn, "&gt;", ">");
        rtn = XmlSignatureUtil.replaceEntity(rtn, "&quot;", "\"");
        rtn = XmlSignatureUtil.replaceEntity(rtn, "&apos;", "\'");
        rtn = XmlSignatureUtil.replaceEntity(rtn, "&amp;", "&");
        return (rtn);
    }

    /**
     * Copies the text between matches and inserts the replacement at each match; when no further
     * match is found it appends the tail and leaves the loop through the break. For example,
     * replaceEntity("a&lt;b", "&lt;", "<") appends "a", then "<", then resumes at index 5 and
     * appends "b", giving "a<b". Callers pass non-empty entity strings.
     */
    private static String replaceEntity(String input, String ent, String with) {
        StringBuffer sb = new StringBuffer();
        int lastIndex = 0;
        do {
            int currentIndex = input.indexOf(ent, lastIndex);

            if (currentIndex < 0) {
                sb.append(input.substring(lastIndex, input.length()));
                break;
            } else {
                if (currentIndex > lastIndex) {
                    sb.append(input.substring(lastIndex, currentIndex));
                }
                sb.append(with);
            }
            lastIndex = currentIndex + ent.length();
        } while (lastIndex > -1); // more work to be done
        return (sb.toString());
    }
}
