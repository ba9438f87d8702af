/*
 * Stand-in for the Kerberos KDC of the Windows domain (Active Directory's KDC), handing on to the
 * served Apache Kerby KDC. Realm LOCALHOST on 127.0.0.1:6088 (TCP and UDP), principals
 * alice/Alice123, bob/Bob12345, HTTP/localhost and ldap/localhost (random keys, written to
 * http.keytab and ldap.keytab), des-cbc-md5 among its encryption types; writes the krb5.conf the JDK
 * reads into target/kdc/ of the repository and sets java.security.krb5.conf to it.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class Kdc {

	public static final String REALM = "LOCALHOST";
	public static final int PORT = 6088;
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
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		kdc.setAllowTcp(true);
		kdc.setAllowUdp(true);
		kdc.setKdcTcpPort(PORT);
		kdc.setKdcUdpPort(PORT);
		kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, ENCTYPES);
		kdc.init();
		kdc.start();
		kdc.createPrincipal("alice@" + REALM, "Alice123");
		kdc.createPrincipal("bob@" + REALM, "Bob12345");
		exportService(kdc, "HTTP/localhost", new File(kdcDir, "http.keytab"));
		exportService(kdc, "ldap/localhost", new File(kdcDir, "ldap.keytab"));
		File conf = new File(kdcDir, "krb5.conf");
		try (FileWriter out = new FileWriter(conf)) {
			out.write("[libdefaults]\n"
				+ "    default_realm = " + REALM + "\n"
				+ "    allow_weak_crypto = true\n"
				+ "    renew_lifetime = 7d\n\n"
				+ "[realms]\n"
				+ "    " + REALM + " = {\n"
				+ "        kdc = 127.0.0.1:" + PORT + "\n"
				+ "    }\n");
		}
		System.setProperty("java.security.krb5.conf", conf.getPath());
		dir = kdcDir;
		return dir;
	}

	private static void exportService(SimpleKdcServer kdc, String name, File keytab) throws KrbException {
		kdc.createPrincipal(name + "@" + REALM);
		keytab.delete();
		kdc.exportPrincipal(name + "@" + REALM, keytab);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("KDC stand-in for realm " + REALM + " on 127.0.0.1:" + PORT + ", files in " + start());
		Thread.currentThread().join();
	}
}
