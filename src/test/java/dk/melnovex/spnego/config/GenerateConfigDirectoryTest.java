package dk.melnovex.spnego.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GenerateConfig's look-ups against the Active Directory stand-in, bound as its Administrator.
 */
public class GenerateConfigDirectoryTest {

	static final String ADMIN = "cn=Administrator,cn=users,DC=localhost";

	@BeforeClass
	public static void startDirectory() throws Exception {
		standin.ActiveDirectory.start();
	}

	@Test
	public void domains() throws Exception {
		assertArrayEquals(new String[] { "domain.dc.localhost.objectSid=S-15-b8d92021-3a33e28e-75372434" },
				GenerateConfig.domains("localhost", ADMIN, "Admin123"));
	}

	@Test
	public void spnsOfAnAccount() throws Exception {
		assertArrayEquals(new String[] { "dn.CN=webserver,CN=Users,DC=localhost", "HTTP/localhost" },
				GenerateConfig.spns("webserver", "localhost", "Administrator", "Admin123"));
		assertArrayEquals(new String[] { "dn.CN=alice,CN=Users,DC=localhost" },
				GenerateConfig.spns("alice", "localhost", "Administrator", "Admin123"));
	}

	@Test
	public void spnTakenOrFree() throws Exception {
		assertEquals("WARNING! one or more accounts has this SPN defined already.\r\n"
				+ "dn=CN=webserver,CN=Users,DC=localhost\r\n"
				+ "canonicalName=localhost/Users/webserver\r\n"
				+ "Other servicePrincipalNames found in account\r\n"
				+ "HTTP/localhost\r\n", GenerateConfig.spn("HTTP/localhost", "localhost", ADMIN, "Admin123"));
		assertEquals("SPN not found in Active Directory Global Catalog\r\n",
				GenerateConfig.spn("HTTP/other", "localhost", ADMIN, "Admin123"));
	}

	@Test
	public void pacJ2eeProperties() throws Exception {
		String sid = "s-15-b8d92021-3a33e28e-75372434";
		String names = GenerateConfig.generatePacJ2eeProperties("localhost", ADMIN, "Admin123", "ldap://localhost:3268", false);
		assertTrue(names.startsWith("domain.dc.localhost.objectSid=" + sid + "\r\n"));
		assertEquals(new HashSet(Arrays.asList(new String[] { "domain.dc.localhost.objectSid=" + sid,
				"objectSid." + sid + "-200=Domain Admins", "objectSid." + sid + "-201=Domain Users",
				"objectSid." + sid + "-452=Developers" })), new HashSet(Arrays.asList(names.split("\r\n"))));
		String canonical = GenerateConfig.generatePacJ2eeProperties("localhost", ADMIN, "Admin123", "ldap://localhost:3268", true);
		assertEquals(names.replace("=D", "=localhost/Users/D"), canonical);
	}
}
