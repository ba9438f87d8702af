/*
 * Reads a license file once per singleton, pulls the user, validity dates, feature list, signature
 * data and server name out of tagged text, checks the signature and can start a background thread
 * that sends these values to a server as a URL query. getInstance must run first, because
 * loadConfig fills every field that the check methods read. checkUser, checkDomain, checkSpn and
 * checkMaxUsers consult the settings table and the validity window; they return 0 on success and
 * throw RuntimeException on failure. activeUsers is one table kept for the life of the instance
 * and shared by all checkMaxUsers calls, whatever feature they name.
 */
package dk.melnovex.spnego.utils;

import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.crypto.XmlSignatureUtil;
import dk.melnovex.spnego.crypto.ModularMath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Spnego license manager
 */
public final class spnego_LicenseManager implements java.lang.Runnable {
    /**
     * The logger category name is produced by XorCipher when the class loads.
     */
    private static Log log = LogFactory.getLog(XorCipher.decryptString("55:3a:84:31:97:56:a2:ea:13:d9:44:23:c3:2c:9a:08:e0:f0:15:df:5f:22:cf:76:af:4f:ef:fc:18:c9:54",
            "31:51:aa:58:e3:26:8c:99:76:ba"));

    public static final String copyright = "(c) 2004, 2005 Example Corp. All Rights Reserved.";

    /**
     * The banner for this release.
     */
    public static final String banner = XorCipher.decryptString("9a:86:a9:cb:40:65:83:71:47:a6:e9:9c:86:f8:66:76:d1:4b:46",
            "c9:d6:e7:8e:07:2a:a3:17:28:d4")
                    + copyright + "\r\n"
                    + XorCipher.decryptString("d6:08:df:e8:e7:46:f7:5f:e2:81:e6:05:db:f4:a9:5c:f0:0d:e2:d5:eb:0f:d8:bb:ab:46:e7:1a:ed:d2:e7:40:d7:f5:a3:0f:ed:0c:a3:cf:ed:14:96:fd:a8:5d:a4:0f:f1:ce:e6:15:d5:ef:ae:40:ea:5f:f6:d2:e7",
                            "82:60:b6:9b:c7:2f:84:7f:83:a1") + "\r\n"
                    + XorCipher.decryptString("f4:95:60:9c:9d:df:f5:a2:95:48:97:aa:7c:89:9f:c8:e8:e1:b9:3c:f6:d5:5d:c8:9d:c8:a1:ea:a8:68:c7:c0:21:c7:8b:cb:f6:ac:b5:68:9a:8a:7c:89:9f:c8:e8:e1:b9:32:d3:91:2e:8e:93:ce:a1:e4:a9:6e:c3:92:6b:9a:dc:d8:e4:f6:bd:75:db:89",
                            "b7:fa:0e:e8:fc:bc:81:82:dc:1c") + "\r\n";

    public static final String reserved = XorCipher.decryptString("f8:ec:08:b6:9f:a7",
            "ab:bc:46:f3:d8:e8:94:c7:30:24");

    /**
     * Starting value of serverName; loadConfig replaces it with the server named in the license.
     */
    public static final String defaultServer = XorCipher.decryptString("29:e6:b3:29",
            "4d:83:de:46:9b:1c:f1:c6:d4:f8");

    /**
     * isDefaultServer compares serverName with this value; on a match no polling thread starts and
     * no banner is logged.
     */
    public static final String localServer = XorCipher.decryptString("57:09:ad:99",
            "31:7c:c1:f5:ab:f9:14:58:0c:17");

    static final BigInteger sampleValue = new BigInteger("123");

    static final BigInteger publicExponent = new BigInteger("65537");

    /**
     * The local variable of the same name in loadConfig shadows this field, so signature checking
     * there uses the values read from the license instead.
     */
    static final BigInteger modulus = new BigInteger(
            XorCipher.decryptString("c2:e7:a8:e0:a8:f6:3b:30:79:3f:c3:e5:af:e1:ad:f6:39:35:7f:33:c6:e7:ab:e5:a4:fb:39:35:7f:3f:c5:e0:ad:e6:a9:fa:3b:36:7c:35:c6:ed:a0:eb:ab:f8:3a:35",
                    "f1:d5:98:d2:9d:ce:0e:07:4f:07"));

    /**
     * Name of config file
     */
    static final String configFileName = XorCipher.decryptString("9a:4b:d1:19:7e:17:1a:4f", "b4:27:b8:7a:1b:79:69:2a:8f:09");

    /**
     * Set from the license by loadConfig; it is sent URL-encoded by run and logged on load.
     */
    public String userName;

    /**
     * validFrom and validUntil are milliseconds since the epoch, produced by parseDate; checkUser
     * compares them with the current time.
     */
    private long validUntil, pollInterval = 5, validFrom;

    private String serverName = defaultServer;

    private static spnego_LicenseManager instance;

    /**
     * Each feature name maps to itself, with optional "name.spn", "name.maxusers" and
     * "name.domain" keys holding the raw values from the license.
     */
    private Hashtable settings = new Hashtable();

    /**
     * Current active users
     */
    private Hashtable activeUsers = new Hashtable();

    /**
     * One formatter shared by formatDate and parseDate; it keeps only the day, so every parsed
     * date falls at midnight in the zone set below.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("en",
            "UK"));
    static {
        try {
            // An unknown zone id makes getTimeZone return GMT rather than throw, so the catch is
            // only a guard.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        } catch (Exception e) {
        }
    }

    public static synchronized spnego_LicenseManager getInstance() {
        if (instance == null) {
            // kept only once loaded, so a failed load is not left behind as an unlicensed instance
            spnego_LicenseManager loaded = new spnego_LicenseManager();
            // loadConfig throws RuntimeException on any failure, which skips the assignment below.
            loaded.loadConfig();
            instance = loaded;
        }
        return instance;
    }

    /**
     * Is this running from a remote or local server..
     *
     * @return true if the configured server is the local server
     */
    private boolean isDefaultServer() {
        // True only when the license names the same server as localServer; a null serverName would
        // throw NullPointerException here.
        return serverName.equals(spnego_LicenseManager.localServer);
    }

    /**
     * Polls remote server asynchron
     */
    public void run() {
        InputStream in = null;
        // Joins two system properties with "//"; an unset property appears as the text "null".
        String host = System.getProperty(XorCipher.decryptString("{base64}VMzo35eX2w==", "{base64}O7/Gsfb6vjvmfw=="))
                + "//"
                + System.getProperty(XorCipher.decryptString("{base64}ENaqjDskJ7qP2RXZ", "{base64}erfc7RVSQsj8sA=="));
        String hostParameter = XorCipher.decryptString("{base64}B+uS0fkTuYPi", "{base64}IZ33o4p61u3fdQ==");

        XorCipher.decryptString("{base64}1uiEFC74dNg=", "{base64}8If3ek+VEeWb6g==");
        XorCipher.decryptString("{base64}wf2QQVSDlg1i8Ymq", "{base64}55fmLCLm5H4Lng==");

        try {
            // The query carries the user name, both validity dates formatted as yyyy-MM-dd, the
            // host string and the server name, each URL-encoded as UTF-8.
            String strUrl = XorCipher.decryptString("3d:dd:3f:3f:fd:f4:6d:50:5a:45:39:c0:2e:2b:a4:a9:3b:41:5e:5a:7b:ca:24:22:e8:b7:2b:52:4f:5b:26:cc:74:23:ae:b8:27:5f:59:50:30:94", "55:a9:4b:4f:c7:db:42:31:2a:35")
                    + URLEncoder.encode(userName, "UTF-8")
                    + XorCipher.decryptString("4e:9b:06:b4:5b:06:54:69:ff", "68:fe:7e:c4:32:74:31:1a:c2:14")
                    + URLEncoder.encode(formatDate(validUntil), "UTF-8")
                    + XorCipher.decryptString("00:8b:b5:79:25:2f:6f:32:69:b5", "26:e7:dc:1a:40:41:1c:57:0d:88")
                    + URLEncoder.encode(formatDate(validFrom), "UTF-8") + hostParameter
                    + URLEncoder.encode(host, "UTF-8")
                    + XorCipher.decryptString("32:8f:fc:ab:4c:e8", "14:fb:85:db:29:d5:28:9d:4f:ad")
                    + URLEncoder.encode(serverName, "UTF-8");

            URL checkServerURL = new URL(strUrl);
            URLConnection urlc = checkServerURL.openConnection();
            if (urlc instanceof HttpURLConnection) {
                // setFollowRedirects is static, so this turns off redirects for every
                // HttpURLConnection in the JVM, not just this one.
                HttpURLConnection.setFollowRedirects(false);
            }
            urlc.setAllowUserInteraction(false);
            urlc.setDoInput(true);
            urlc.setUseCaches(false);
            urlc.setRequestProperty(XorCipher.decryptString("ec:00:09:5e:ae:d8:f0:65:62:32:c1:08:13:42", "af:6f:67:2a:cb:b6:84:48:0e:57"), "0");

            StringBuffer sbAnswer = new StringBuffer();
            // read http response..
            int bufferSize = 32000;

            in = urlc.getInputStream();
            byte[] byteBuffer = new byte[bufferSize];
            int cntRead = 0;
            int offset = 0;
            // Reads until end of stream, decoding each chunk with the platform charset; the
            // collected answer is not used after the loop.
            while ((cntRead = in.read(byteBuffer)) != -1) {
                sbAnswer.append(new String(byteBuffer, 0, cntRead));
            }

        } catch (Exception e) {
            // IOExceptions, including refused or unreachable connections, are dropped silently;
            // only other failures are logged.
            if (!(e instanceof IOException)) {
                log.error("an error occurred", e);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ti) {
                }
            }
        }
    }

    /**
     * Loads the configuration.
     */
    private synchronized void loadConfig() {
        // Dumps every system property at debug level on each load.
        log.debug(System.getProperties().toString());
        Config.getInstance();
        InputStream in = null;
        String configFileLocation = null;
        try {
            // Check propeties
            configFileLocation = System
                    .getProperty(XorCipher.decryptString("84:6d:d9:f0:b5:2a:63:9a:7b:ba:95:74:9e:ed:b8:74:21:80:7d:bc:8e:75:92", "e0:06:f7:99:c1:5a:4d:e9:1e:d9"));
            // The file is looked up in order: a system property path, the classpath, the
            // filesystem root, then the working directory. A property naming a missing file throws
            // FileNotFoundException, which is not caught here, so the load fails instead of
            // falling back.
            if (configFileLocation != null) {
                in = new FileInputStream(configFileLocation);
                if ((in != null) && (log.isDebugEnabled())) {
                    log.debug(XorCipher.decryptString("{base64}EWR0pCgRGfb28ipkeOopWBn6", "{base64}RBcdyk8xdZ+Vlw==") + " "
                            + configFileLocation);
                }
            }
            // Check classpath
            if (in == null) {
                in = Base64.class
                        .getResourceAsStream("/" + spnego_LicenseManager.configFileName);

                if ((in != null) && (log.isDebugEnabled())) {
                    log.debug(XorCipher.decryptString("{base64}H3nlcDQRcmaDvCR56T41WHJq", "{base64}SgqMHlMxHg/g2Q==")
                            + " classpath://" + spnego_LicenseManager.configFileName);
                }
            }

            // Check root path
            if (in == null) {
                // A missing file is ignored so that the next location can be tried.
                try {
                    in = new FileInputStream("/" + spnego_LicenseManager.configFileName);
                    if ((in != null) && (log.isDebugEnabled())) {
                        log.debug(XorCipher.decryptString("{base64}H3nlcDQRcmaDvCR56T41WHJq", "{base64}SgqMHlMxHg/g2Q==")
                                + " /" + spnego_LicenseManager.configFileName);
                    }

                } catch (FileNotFoundException ff) {
                    // ignore
                }
            }

            // Check current path
            if (in == null) {
                try {
                    in = new FileInputStream("./" + spnego_LicenseManager.configFileName);
                    if ((in != null) && (log.isDebugEnabled())) {
                        log.debug(XorCipher.decryptString("{base64}H3nlcDQRcmaDvCR56T41WHJq", "{base64}SgqMHlMxHg/g2Q==")
                                + " " + new File(spnego_LicenseManager.configFileName).getAbsolutePath());
                    }

                } catch (FileNotFoundException ff) {
                    // ignore
                }
            }

            // With no source found, this exception reaches the outer catch and becomes a
            // RuntimeException.
            if (in == null) {
                String message = XorCipher.decryptString(
                        "{base64}XnHHtxjfBZcfNH59hKUX30DZFikyfsunGMhOlzo1d3vP8hLDA8IUOHxsxaYfww6XGDN2ONK3BMUGzlkxfXvFph/DDpk=",
                        "{base64}Ehik0nasYLd5XQ==");
                log.error(message);
                throw new Exception(message);
            }

            // One read of at most 32000 bytes; an empty file makes read return -1, and the String
            // constructor then throws into the outer catch.
            byte buffer[] = new byte[32000];
            int read = in.read(buffer);
            String sbLicence = new String(buffer, 0, read, "UTF-8");

            // Applies when the license has no version element.
            int version = 2;

            String d = XmlUtils.substringBetween(XorCipher.decryptString("75:08:96:d3:e5:0c:61:7c:01" , "49:64:ff:b0:80:62:12:19:3f:67"),
                    sbLicence, XorCipher.decryptString("ab:cd:18:86:33:12:46:88:9a:e1" , "97:e2:74:ef:50:77:28:fb:ff:df"), false);

            String user = XmlUtils.substringBetween(XorCipher.decryptString("30:36:3f:0b:9e:c2:24:36:fd:91" , "0c:5a:56:68:fb:ac:57:53:98:af"), d,
                    XorCipher.decryptString("6c:de:1d:e1:0b:0f:91:64:38:9c:6e" , "50:f1:71:88:68:6a:ff:17:5d:f9"), false);

            userName = XmlSignatureUtil.unescapeXml(user.trim());

            String vf = XmlUtils.substringBetween(XorCipher.decryptString("3a:92:e3:56:50:3c:5f:c0:29:40" , "06:fe:8a:35:35:52:2c:a5:4d:7e"), d, XorCipher.decryptString("4e:f0:5a:33:29:23:2e:93:14:df:4c" , "72:df:36:5a:4a:46:40:e0:71:bb"),
                    false);

            // A date such as yyyy-MM-dd becomes midnight GMT+2, which is 22:00 UTC on the previous
            // day.
            validFrom = parseDate(vf.trim());

            String vu = XmlUtils.substringBetween(XorCipher.decryptString("89:8e:97:f5:f0:c6:93:fd:ed" , "b5:eb:ef:85:99:b4:f6:8e:d3:e4"), d,
                    XorCipher.decryptString("b8:08:03:a7:42:91:4b:20:28:73" , "84:27:66:df:32:f8:39:45:5b:4d"), false);

            validUntil = parseDate(vu.trim());

            String features = XmlUtils.substringBetween(XorCipher.decryptString("9e:98:ac:36:92:29:ba:dd:37:2f:d1:c5" , "a2:fb:c3:5b:e2:46:d4:b8:59:5b"), d,
                    XorCipher.decryptString("20:c7:aa:2b:43:e7:f0:da:71:88:68:9b:f7" , "1c:e8:c9:44:2e:97:9f:b4:14:e6"), false);
            // A non-numeric version throws NumberFormatException, which ends the load through the
            // outer catch.
            String tmp = XmlUtils.substringBetween("<version>", d, "</version>", false);
            if (tmp != null) {
                version = Integer.parseInt(tmp);
            }
            // Features are comma-separated; for example "SPNEGO maxusers=5 domain=A.NET" stores
            // SPNEGO, SPNEGO.maxusers "5" and SPNEGO.domain "A.NET".
            StringTokenizer st = new StringTokenizer(features, ",");

            // Read feature items and add them to settings
            while (st.hasMoreTokens()) {
                String featureName = null, maxUsers = null, domain = null, spn = null, feature = st
                        .nextToken();
                StringTokenizer st2 = new StringTokenizer(feature, " ");
                // The first space-separated word is the feature name; an entry made only of spaces
                // has no token and throws NoSuchElementException.
                featureName = st2.nextToken();
                while (st2.hasMoreTokens()) {
                    String v = st2.nextToken();
                    // Options are matched by prefix, and the value is the text after the first
                    // "="; a token with no "=" keeps the whole token, because indexOf returns -1
                    // and substring(0) is used.
                    if (v.startsWith("maxusers")) {
                        maxUsers = v.substring(v.indexOf("=") + 1);
                    }
                    if (v.startsWith("spn")) {
                        spn = v.substring(v.indexOf("=") + 1);
                    }
                    if (v.startsWith("domain")) {
                        domain = v.substring(v.indexOf("=") + 1);
                    }
                }
                settings.put(featureName, featureName);
                if (spn != null) {
                    // A later feature entry with the same name overwrites the values of an earlier
                    // one.
                    settings.put(featureName + ".spn", spn);
                }
                if (maxUsers != null) {
                    settings.put(featureName + ".maxusers", maxUsers);
                }
                if (domain != null) {
                    settings.put(featureName + ".domain", domain);
                }
            }

            byte[] sig = (byte[]) null;

            String signature= XmlUtils.substringBetween(XorCipher.decryptString("81:f1:f1:57:60:11:3c:d6:4e:cb:83" , "bd:82:98:30:0e:70:48:a3:3c:ae"), d,
                    XorCipher.decryptString("e9:d6:35:bc:4b:ac:f3:98:c8:42:b0:c7" , "d5:f9:46:d5:2c:c2:92:ec:bd:30"), false);

            byte[] pub = (byte[]) null;

            // Only version 1 licenses carry a Base64 public key, decoded here and later read as an
            // X.509 key.
            if (version == 1) {
                pub = dk.melnovex.spnego.utils.Base64
                        .decode(XmlUtils.substringBetween(XorCipher.decryptString("ed:57:e3:7e:56:07:47:54:96:e3:ef" , "d1:34:86:0c:22:6e:21:3d:f3:91"), d, XorCipher.decryptString("5a:0d:2c:80:ef:e0:c5:2e:6c:b1:14:1c" , "66:22:4f:e5:9d:94:ac:48:05:d4"),
                                false).getBytes("UTF-8"));
            }

            BigInteger exponent = (BigInteger) null, modulus = (BigInteger) null;

            // Version 2 reads the exponent and modulus as decimal text from exp and mod elements.
            if (version == 2) {
                exponent = new BigInteger(XmlUtils
                        .substringBetween("<exp>", d, "</exp>", false).trim());
                modulus = new BigInteger(XmlUtils
                        .substringBetween("<mod>", d, "</mod>", false).trim());
            }

            serverName = XmlUtils.substringBetween(XorCipher.decryptString("63:2d:23:cc:ad:40" , "5f:59:5a:bc:c8:7e:4f:30:c6:6d"), d, XorCipher.decryptString("f0:2e:8f:02:c6:d0:8b" , "cc:01:fb:7b:b6:b5:b5:5c:b3:9c"),
                    false);

            // Poll the license server unless the local server is configured
            if (!isDefaultServer()) {
                // The polling thread starts before the signature below is checked; run reads this
                // instance's fields and makes one request.
                Thread t = new Thread(this);
                t.setName(XorCipher.decryptString("eb:82:41:3c:bd:ad:c1:d4:06:f8:f3:82:44:30:b6:ac" , "87:eb:22:59:d3:de:a4:f4:68:97"));
                t.start();
            }
            // The banner is logged only when the server is not the local one.
            if (!isDefaultServer()) {
                log.info(banner);
            }
            log.info(XorCipher.decryptString("83:95:1a:55:c5:d2:46:96:ee:73" , "cf:fc:79:30:ab:a1:23:f3:d4:53") + userName);
            log.info(XorCipher.decryptString("90:d0:6f:7d:4e:8b" , "c4:a9:1f:18:74:ab:44:13:09:90") + serverName);
            log.info(XorCipher.decryptString("5d:99:e5:93:b7:02:79:51:53:9d" , "11:f0:86:f6:d9:71:1c:35:69:bd") + formatDate(validFrom));
            log.info(XorCipher.decryptString("ee:0f:af:9f:df:36:a7:af:cc" , "ab:77:df:f6:ad:53:d4:95:ec:47") + formatDate(validUntil));

            if (version == 1) {

                // Version 1 builds the message with the encoded public key included and verifies
                // it through XmlSignatureUtil.
                PublicKey publicKey = KeyFactory.getInstance(XorCipher.decryptString("be:10:fd" , "ec:43:bc:e3:76:ba:a4:6d:2c:0e")).generatePublic(
                        new X509EncodedKeySpec(pub));

                byte[] message = buildMessage(version, userName, validFrom, features, validUntil,
                        publicKey, (BigInteger) null, (BigInteger) null, serverName);

                // Verify the signature
                if (!XmlSignatureUtil.verify(Base64.decode(signature.getBytes("UTF-8")), message,
                        publicKey)) {
                    // A failed check throws here and is wrapped by the catch below.
                    throw new Exception(XorCipher.decryptString("b8:83:bd:01:25:eb:9d:df:fe:05:b3:84:bf:10:3e:ea:9d:df:ee:03:a1:86:ba:44:25:f7:8c:df:ef:09:f4:9c:bb:16:22:fe:91:9a:e9:40:f4:83:b0:10:2e:ff:8a:96:f9:15:f4:9d:bf:17:6b:ee:91:90:e1:0d:a0:8f:ba" , "d4:ea:de:64:4b:98:f8:ff:8d:6c"));
                }
            }

            if ((version == 2) || (version == 3)) {
                // The message bytes have the exponent and modulus appended when these are
                // non-null.
                byte[] message = buildMessage(version, userName, validFrom, features, validUntil,
                        (PublicKey) null, exponent, modulus, serverName);

                // The message bytes are read as a big-endian two's-complement integer, and the
                // signature as decimal text; any exception goes to the catch below.
                ModularMath.verifyHashPower(new BigInteger(signature), new BigInteger(message),
                        modulus, exponent);
            }
        } catch (Exception e) {
            // Every failure is logged, then rethrown unchecked with the config file name and the
            // cause text, so getInstance leaves no instance stored.
            log.error(XorCipher.decryptString("66:bb:2c:05:3a:c6:93:0a:c1:22:77:b1:38:0d:72:c6:8d:04:c7:71:60:f4:36:1b:7e:90:98:17:dc:64:7c:f4:35:00:3d:83:93:16:d0:22:63:bd:35:0c" , "05:d4:59:69:5e:e6:fd:65:b5:02"), e);
            throw new RuntimeException(XorCipher.decryptString("48:ac:4f:48:0b:d3:4a:b6:78:ff:59:a6:5b:40:43:d3:54:b8:7e:ac:4e:e3:55:56:4f:85:41:ab:65:b9:52:e3" , "2b:c3:3a:24:6f:f3:24:d9:0c:df")
                    + configFileName + ", error " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reset/reload configuration.
     */
    public synchronized void reset() {
        // Later callers get a fresh instance with empty activeUsers; callers holding the old
        // reference keep its state. If the reload fails, instance stays null.
        instance = null;
        getInstance();
    }

    /**
     * check domain
     *
     * @param item
     * @param feature
     * @return always 0
     */
    public long checkDomain(String item, String feature) {
        // Without a domain entry for the feature, any item passes.
        if (settings.get(feature + ".domain") != null) {
            StringList st = new StringList((String) settings.get(feature + ".domain"));
            if (st.items.contains(item)) {
                return 0;
            } else {
                // The item is not in the list parsed from the feature's domain value.
                throw new RuntimeException(XorCipher.decryptString("{base64}038MuPg+utcX2sxrC6KxOqzXHdrVKg6l8jaxhBbRjSoSoPQyrJJT1s5kFq3yJ/+EA9vEbQ2M+CfyhwHUwn4Lr/R9u5w=",
                        "{base64}oQpizJFT3/dztQ=="));
            }
        } else {
            return 0;
        }
    }

    /**
     * Checks the service principal name
     *
     * @param item
     * @param feature
     * @return always 0
     */
    public long checkSpn(String item, String feature) {
        // Same pattern as checkDomain, using the feature's spn value.
        if (settings.get(feature + ".spn") != null) {
            StringList st = new StringList((String) settings.get(feature + ".spn"));
            if (st.items.contains(item)) {
                return 0;
            } else {
                throw new RuntimeException(XorCipher.decryptString("{base64}nrcUB1Mj8ae22560ExBfbuT1rNCPqwoSVm765qjbzOopI3RntO62noKtDlNWJ/fiq82JplZTSiLx5rbbzKEVHU4v9/PlzZysHxRVDv3z6M6eoxkHUy3xqaHV",
                        "{base64}7MJ6czpOlIfFvg=="));
            }
        } else {
            return 0;
        }
    }

    /**
     * Checks how many concurrent users are allowed..
     *
     * @param item
     * @param feature
     * @return always 0
     */

    public long checkMaxUsers(String item, String feature) {
        if (settings.get(feature + ".maxusers") != null) {
            // A non-numeric limit throws NumberFormatException.
            int maxusers = Integer.parseInt((String) settings.get(feature + ".maxusers"));
            // The item is recorded before the size test, so a duplicate id does not add to the
            // count, while the id that breaks the limit stays recorded. With maxusers=5 and
            // distinct ids, the sixth call sees size 6 and throws.
            activeUsers.put(item, item);
            if (activeUsers.size() > maxusers) {
                throw new RuntimeException(
                        XorCipher.decryptString("{base64}GQgr4imOoNmLlDkLNvlklKvZkJIxGyCrIJ6rkIuEMEk65WSXpJqAjycMc+MliO2bgIQ6SSHuJZilnIHPdDk/7iWIqNmGjjodMugw276Ji4QzBhPiMNa9i4SCIAAw7mqfpg==",
                                "{base64}VGlTi0T7zfnl4Q=="));
            }
        }
        return 0;
    }

    /**
     * Checks that the specified feature is licensed and that the license is currently valid.
     *
     * @param item
     * @return always 0
     */
    public long checkUser(String item) {

        long now = System.currentTimeMillis();

        // Hashtable.contains tests values, not keys; a feature matches because each one is stored
        // as its own value.
        if (!settings.contains(item)) {
            throw new RuntimeException(XorCipher.decryptString("3c:79:a6:1c:62:02:90:df:23:f3:23:30:ab:16:78:51:93:90:21:fc:34:3c:e5:1a:63:1c:85:90:3a:f7:3e:64:ff:59" , "50:10:c5:79:0c:71:f5:ff:54:92")
                    + item);
        }

        // The license has expired once validUntil is at or before the current time.
        if (validUntil <= System.currentTimeMillis()) {
            throw new RuntimeException(XorCipher.decryptString("{base64}DGj7UCRZM1uLKjMh/U06QyQeh2dgcfRQK1kzW4AkLnX5Vj4KJQuNLidu2Fw+ByYJgig0aPtQZE49",
                    "{base64}QAGYNUoqVnvjSw=="));
        }

        // Rejects a window that is empty or inverted.
        if (validUntil <= validFrom) {
            throw new RuntimeException(XorCipher.decryptString("{base64}DGj7UCRZM1uLKjMh/U06QyQeh2dgcfRQK1kzW4AkLnX5Vj4KJQuNLidu2Fw+ByYJgig0aPtQZE49",
                    "{base64}QAGYNUoqVnvjSw=="));
        }

        // Rejects a license whose start has not yet come.
        if (validFrom >= System.currentTimeMillis()) {
            throw new RuntimeException(XorCipher.decryptString("{base64}DGj7UCRZM1uLKjMh/U06QyQeh2dgcfRQK1kzW4AkLnX5Vj4KJQuNLidu2Fw+ByYJgig0aPtQZE49",
                    "{base64}QAGYNUoqVnvjSw=="));
        }

        return 0;
    }

    /**
     * Build the message that is signed: the escaped user name, validFrom,
     * validUntill, the features, the optional key material and the server
     * domain name, as UTF-8 bytes.
     *
     * @param version
     * @param user
     * @param validFrom
     * @param features
     * @param validUntill
     * @param pub
     * @param exp
     * @param mod
     * @param serverDomainName
     */
    static byte[] buildMessage(int version, String user, long validFrom, String features,
                               long validUntill, PublicKey pub, BigInteger exp, BigInteger mod, String serverDomainName)
            throws Exception {

        // Fields are joined with no separators, so the order and formatting decide the exact bytes
        // checked. For example user "bob", validFrom 1000, validUntil 2000 and features "F" begin
        // "bob10002000F", and the server name comes last.
        StringBuffer buffer = new StringBuffer();
        buffer.append(XmlSignatureUtil.escapeXml(user.trim()));
        buffer.append(validFrom);

        buffer.append(validUntill);

        buffer.append(features.trim());

        if (pub != null) {
            // Appends the Base64 text of the key's encoded form.
            buffer.append(new String(Base64.encode(pub.getEncoded()), "UTF-8"));
        }

        if (exp != null) {
            buffer.append(exp);
        }

        if (mod != null) {
            buffer.append(mod);
        }

        buffer.append(serverDomainName.trim());

        byte[] bv = buffer.toString().getBytes("UTF-8");

        // At debug level, logs a hex dump of the SHA-1 digest of the message.
        if (log.isDebugEnabled()) {
            log.debug(XorCipher.decryptString("d6:21:f6:4c:7c:c4:c4:39:f7" , "a5:48:91:22:08:a1:bc:4d:cd:59") + "\r\n"
                    + HexDump.xdump(XmlSignatureUtil.sha1Digest(bv)));
        }

        return bv;
    }

    static String formatDate(long date) {
        // Only the day is printed, in the formatter's GMT+2 zone.
        return dateFormat.format(new Date(date));
    }

    static long parseDate(String date) throws ParseException {
        // Throws ParseException when the text does not start with a date in yyyy-MM-dd form.
        return dateFormat.parse(date).getTime();
    }

    public static void main(String[] args) throws Exception {
        // Both properties are set before the first getInstance call, so loadConfig sees them.
        System.setProperty("dk.melnovex.debug", "true");
        System.setProperty("dk.melnovex.security.license", "maxusers.license");
        spnego_LicenseManager.getInstance().checkUser("SPNEGO");
        spnego_LicenseManager.getInstance().checkDomain("TEST.NET", "SPNEGO");
        // Ten distinct ids are registered against the SPNEGO maxusers limit, and the call throws
        // as soon as the count goes over it.
        for (int t = 0; t < 10; t++) {
            spnego_LicenseManager.getInstance().checkMaxUsers("userid" + t, "SPNEGO");
        }
        spnego_LicenseManager.getInstance().checkSpn("HTTP/webserver.test.net", "SPNEGO");
    }
}
