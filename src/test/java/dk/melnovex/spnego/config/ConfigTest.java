package dk.melnovex.spnego.config;

import static org.junit.Assert.*;

import com.sun.security.auth.login.ConfigFile;
import java.io.File;
import java.nio.file.Files;
import javax.security.auth.login.Configuration;
import org.junit.Test;

public class ConfigTest {

	@Test
	public void settingsFileGoesIntoSystemPropertiesWithoutPasswords() throws Exception {
		File f = File.createTempFile("spnego", ".properties");
		Files.write(f.toPath(), ("t.cfg.setting=file\nt.cfg.preset=file\nt.cfg.password=secret\n"
				+ "dk.melnovex.spnego.jndi.userid=Administrator\ndk.melnovex.spnego.jndi.password=Admin123\n"
				+ "dk.melnovex.spnego.useGssApi=YES\ndk.melnovex.spnego.useCanonicalNames=on\n"
				+ "dk.melnovex.spnego.autoRedirectOnSpnegoFail=false\n").getBytes());
		System.setProperty("dk.melnovex.spnego.config", f.getPath());
		System.setProperty("t.cfg.preset", "set");
		try {
			Config config = new Config();
			assertEquals("file", System.getProperty("t.cfg.setting"));
			assertEquals("set", System.getProperty("t.cfg.preset"));
			assertNull(System.getProperty("t.cfg.password"));
			assertNull(System.getProperty("dk.melnovex.spnego.jndi.userid"));
			assertNull(System.getProperty("dk.melnovex.spnego.jndi.password"));
			assertEquals("Administrator", config.jndiUserid());
			assertEquals("Admin123", config.jndiPassword());
			assertTrue(config.useGssApi());
			assertFalse(config.useCanonicalNames());
			assertFalse(config.autoRedirectOnSpnegoFail());
		} finally {
			for (String k : new String[] { "dk.melnovex.spnego.config", "t.cfg.setting", "t.cfg.preset", "dk.melnovex.spnego.useGssApi",
					"dk.melnovex.spnego.useCanonicalNames", "dk.melnovex.spnego.autoRedirectOnSpnegoFail" })
				System.clearProperty(k);
		}
	}

	@Test
	public void acceptorSettingsComeFromTheJaasEntry() throws Exception {
		Configuration old = Configuration.getConfiguration();
		Configuration.setConfiguration(new ConfigFile(new File("../example/spnego-jaas.conf").toURI()));
		try {
			Config config = new Config();
			assertEquals("HTTP/localhost@LOCALHOST", config.getSPNFromJaasConfig());
			assertEquals("../target/kdc/http.keytab", config.getKeytabFileFromJaasConfig());
			assertEquals("localhost", config.getRealmFromJaasConfig());
			assertFalse(config.getUseRealmInRoles());
			System.setProperty("serverPrincipalName", "HTTP/other@LOCALHOST");
			assertEquals("HTTP/other@LOCALHOST", config.getSPNFromJaasConfig());
		} finally {
			System.clearProperty("serverPrincipalName");
			Configuration.setConfiguration(old);
		}
	}

	@Test
	public void noAcceptorEntryGivesNoSettings() throws Exception {
		File f = File.createTempFile("jaas", ".conf");
		Files.write(f.toPath(), "dk.melnovex.pac.auth.module {\n  dk.melnovex.spnego.auth.module.Krb5KeyTabLoginModule required;\n};\n".getBytes());
		Configuration old = Configuration.getConfiguration();
		Configuration.setConfiguration(new ConfigFile(f.toURI()));
		try {
			Config config = new Config();
			assertNull(config.getRealmFromJaasConfig());
			assertNull(config.getKeytabFileFromJaasConfig());
			assertFalse(config.getUseRealmInRoles());
		} finally {
			Configuration.setConfiguration(old);
			f.delete();
		}
	}

	@Test
	public void baseDN() {
		assertEquals("DC=test,DC=net", Config.baseDN("test.net"));
		assertEquals("DC=localhost", Config.baseDN("localhost"));
	}

	@Test(expected = RuntimeException.class)
	public void selfTestStopsAtTheLicenceCheck() throws Exception {
		Config.main(new String[0]);
	}
}
