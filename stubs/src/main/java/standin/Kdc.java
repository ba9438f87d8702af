/*
 * Stand-in for the Kerberos KDC of the Windows domain (Active Directory's KDC), handing on to the
 * served Apache Kerby KDC. Realm LOCALHOST on 127.0.0.1:6088 (TCP and UDP), principals
 * alice/Alice123, bob/Bob12345, HTTP/localhost and ldap/localhost (random keys, written to
 * http.keytab and ldap.keytab), des-cbc-md5 among its encryption types. Beside it the two realms that
 * KerberosUtil.runDemo names: TEST.NET on port 6089 (test/password) and test.net on port 6090 (ldap),
 * joined by a cross-realm key krbtgt/test.net@TEST.NET. Writes the krb5.conf the JDK reads into
 * target/kdc/ of the repository and sets java.security.krb5.conf to it.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class Kdc {

	public static final String REALM = "LOCALHOST";
	public static final int PORT = 6088;
	public static final String DEMO_REALM = "TEST.NET";
	public static final String SERVICE_REALM = "test.net";
	private static final String CROSS_TGT = "krbtgt/" + SERVICE_REALM + "@" + DEMO_REALM;
	private static final String ENCTYPES = "aes128-cts-hmac-sha1-96 des-cbc-md5";
	private static File dir;

	public static synchronized File start() throws KrbException, IOException {
		if (dir != null)
			return dir;
		System.setProperty("org.slf4j.simpleLogger.log.org.apache.kerby", "warn");
		File top = new File(System.getProperty("user.dir")).getAbsoluteFile();
		if (!new File(top, "stubs").isDirectory())
			top = top.getParentFile();
		File kdcDir = new File(top, "target/kdc");
		// Kerby writes its own krb5.conf into its work folder: a temporary one, so a failed start
		// leaves target/kdc as it is.
		kdcDir.mkdirs();
		SimpleKdcServer kdc = startRealm(REALM, PORT);
		kdc.createPrincipal("alice@" + REALM, "Alice123");
		kdc.createPrincipal("bob@" + REALM, "Bob12345");
		exportService(kdc, "HTTP/localhost", new File(kdcDir, "http.keytab"));
		exportService(kdc, "ldap/localhost", new File(kdcDir, "ldap.keytab"));
		String crossKey = UUID.randomUUID().toString();
		SimpleKdcServer demo = startRealm(DEMO_REALM, PORT + 1);
		demo.createPrincipal("test@" + DEMO_REALM, "password");
		demo.createPrincipal(CROSS_TGT, crossKey);
		SimpleKdcServer service = startRealm(SERVICE_REALM, PORT + 2);
		service.createPrincipal(CROSS_TGT, crossKey);
		service.createPrincipal("ldap@" + SERVICE_REALM);
		File conf = new File(kdcDir, "krb5.conf");
		try (FileWriter out = new FileWriter(conf)) {
			out.write("[libdefaults]\n"
				+ "    default_realm = " + REALM + "\n"
				+ "    allow_weak_crypto = true\n"
				+ "    renew_lifetime = 7d\n\n"
				+ "[realms]\n"
				+ "    " + REALM + " = {\n"
				+ "        kdc = 127.0.0.1:" + PORT + "\n"
				+ "    }\n"
				+ "    " + DEMO_REALM + " = {\n"
				+ "        kdc = 127.0.0.1:" + (PORT + 1) + "\n"
				+ "    }\n"
				+ "    " + SERVICE_REALM + " = {\n"
				+ "        kdc = 127.0.0.1:" + (PORT + 2) + "\n"
				+ "    }\n\n"
				+ "[capaths]\n"
				+ "    " + DEMO_REALM + " = {\n"
				+ "        " + SERVICE_REALM + " = .\n"
				+ "    }\n");
		}
		System.setProperty("java.security.krb5.conf", conf.getPath());
		dir = kdcDir;
		return dir;
	}

	/**
	 * Kerby's own setters keep realm and ports in shared option constants, so several KDCs in one
	 * JVM are set through their KdcConfig alone (TCP and UDP on 127.0.0.1 by default).
	 */
	private static SimpleKdcServer startRealm(String realm, int port) throws KrbException, IOException {
		SimpleKdcServer kdc = new SimpleKdcServer(new KrbConfig());
		kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
		kdc.getKdcConfig().setString(KdcConfigKey.KDC_REALM, realm);
		kdc.getKdcConfig().setInt(KdcConfigKey.KDC_TCP_PORT, port);
		kdc.getKdcConfig().setInt(KdcConfigKey.KDC_UDP_PORT, port);
		kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, ENCTYPES);
		kdc.init();
		kdc.start();
		return kdc;
	}

	private static void exportService(SimpleKdcServer kdc, String name, File keytab) throws KrbException {
		kdc.createPrincipal(name + "@" + REALM);
		keytab.delete();
		kdc.exportPrincipal(name + "@" + REALM, keytab);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("KDC stand-in for realms " + REALM + ", " + DEMO_REALM + " and " + SERVICE_REALM
			+ " on 127.0.0.1:" + PORT + "-" + (PORT + 2) + ", files in " + start());
		Thread.currentThread().join();
	}
}
