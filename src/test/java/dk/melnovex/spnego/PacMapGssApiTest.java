package dk.melnovex.spnego;

import static org.junit.Assert.assertEquals;

import com.sun.security.auth.login.ConfigFile;
import dk.melnovex.spnego.config.Config;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;
import javax.security.auth.login.Configuration;
import org.junit.Test;

/** The GSSAPI branch: the keytab login as HTTP/localhost, then a Kerberos bind to the directory. */
public class PacMapGssApiTest {

	@Test
	public void groupSidIsMappedOverAKerberosBind() throws Exception {
		standin.Kdc.start();
		sun.security.krb5.Config.refresh();
		standin.ActiveDirectory.start();
		File settings = File.createTempFile("spnego", ".properties");
		try (FileWriter out = new FileWriter(settings)) {
			out.write("dk.melnovex.spnego.useGssApi=true\n");
		}
		System.setProperty("dk.melnovex.spnego.config", settings.getPath());
		Configuration.setConfiguration(new ConfigFile(new File("../example/spnego-jaas.conf").toURI()));
		Field instance = Config.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object old = instance.get(null);
		instance.set(null, new Config());
		try {
			Vector sids = new Vector();
			sids.add("S-15-b8d92021-3a33e28e-75372434-452");
			Properties props = new Properties();
			props.put("objectSids", sids);
			assertEquals("Developers", new PacMap().getRoleNames(props).get(0));
		} finally {
			instance.set(null, old);
			System.clearProperty("dk.melnovex.spnego.config");
			settings.delete();
		}
	}
}
