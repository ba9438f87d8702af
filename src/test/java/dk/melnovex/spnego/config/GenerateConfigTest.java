package dk.melnovex.spnego.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.kerberos.KerberosTicket;
import org.junit.Test;
import dk.melnovex.spnego.asn1.KerberosUtil;
import standin.Kdc;

/** Runs GenerateConfig as its own program in a temp dir, its answers on standard input. */
public class GenerateConfigTest {

	static String run(File dir, String answers) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				GenerateConfig.class.getName()).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(answers.getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		return "rc=" + p.waitFor() + "\n" + out;
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()));
	}

	@Test
	public void writesTheFourFilesFromTheAnswers() throws Exception {
		File dir = Files.createTempDirectory("genconf").toFile();
		// home default, realm, confirm default, account, password, host, one alias, admin DN default, admin password
		String out = run(dir, "\nlocalhost\n\nwebsrv\nSecret1\nweb.localhost\nY\nalias.localhost\nN\n\nAdmin123\n");
		assertTrue(out, out.startsWith("rc=0") && out.contains("finished"));
		assertTrue(read(dir, "spnego.properties").contains("serverPrincipalName=HTTP/web.localhost@LOCALHOST\r\n"));
		String vbs = read(dir, "createspnuser.vbs");
		assertTrue(vbs, vbs.contains("strPassword = \"Secret1\"") && vbs.contains("CN=Users,DC=LOCALHOST"));
		assertTrue(vbs, vbs.contains("setspn -A HTTP/alias.localhost@LOCALHOST websrv"));
		String keytab = dir.getCanonicalFile() + "/./spnego-websrv.keytab";
		String jaas = read(dir, "spnego-jaas.conf");
		assertTrue(jaas, jaas.contains("principal=\"HTTP/web.localhost@LOCALHOST\"") && jaas.contains("keyTab=\"" + keytab + "\""));
		String krb5 = read(dir, "spnego-krb5.conf");
		assertTrue(krb5, krb5.contains("default_realm 	= LOCALHOST") && krb5.contains("kdc = LOCALHOST:88"));
	}

	@Test
	public void noPasswordGivenGetsAGeneratedOne() throws Exception {
		File dir = Files.createTempDirectory("genconf").toFile();
		String out = run(dir, "\nlocalhost\n\nwebsrv\n\nweb.localhost\nN\n\nAdmin123\n");
		assertTrue(out, out.startsWith("rc=0"));
		Matcher m = Pattern.compile("strPassword = \"([^\"]+)\"").matcher(read(dir, "createspnuser.vbs"));
		assertTrue(m.find());
		assertNotEquals("password", m.group(1));
		assertTrue(read(dir, "createspnuser.vbs").contains("-pass " + m.group(1) + " "));
	}

	/** The generated krb5.conf, its KDC moved to the stand-in's port, gets the service a TGT from its keytab. */
	@Test
	public void generatedKrb5ConfGetsATicket() throws Exception {
		String keytab = new File(Kdc.start(), "http.keytab").getPath();
		File conf = File.createTempFile("krb5", ".conf");
		Files.write(conf.toPath(), GenerateConfig.generateKrb5Config("LOCALHOST", keytab).replace(":88", ":" + Kdc.PORT).getBytes());
		String old = System.getProperty("java.security.krb5.conf");
		System.setProperty("java.security.krb5.conf", conf.getPath());
		try {
			sun.security.krb5.Config.refresh();
			KerberosTicket tgt = KerberosUtil.acquireTicketFromKeytab("HTTP/localhost@LOCALHOST", keytab);
			assertEquals("krbtgt/LOCALHOST@LOCALHOST", tgt.getServer().getName());
		} finally {
			System.setProperty("java.security.krb5.conf", old);
			sun.security.krb5.Config.refresh();
			conf.delete();
		}
	}

	@Test
	public void noAtTheConfirmationAborts() throws Exception {
		File dir = Files.createTempDirectory("genconf").toFile();
		String out = run(dir, "\nlocalhost\nno\n");
		assertTrue(out, out.startsWith("rc=1") && out.contains("aborting..."));
		assertEquals(0, dir.list().length);
	}
}
