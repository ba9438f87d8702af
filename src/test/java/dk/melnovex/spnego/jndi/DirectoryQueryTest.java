package dk.melnovex.spnego.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.security.auth.login.ConfigFile;

import dk.melnovex.spnego.config.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.security.auth.login.Configuration;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory queries against the Active Directory stand-in (standin/ad.ldif), with the example's
 * spnego.properties (jndi userid Administrator) and JAAS acceptor entry (realm localhost).
 */
public class DirectoryQueryTest {

	static final String DOMAIN_SID = "S-15-b8d92021-3a33e28e-75372434";
	static final String ALICE = "CN=alice,CN=Users,DC=localhost";
	static final String BOB = "CN=bob,CN=Users,DC=localhost";

	/** The example's settings and JAAS entry, whatever earlier tests left in the Config singleton. */
	@BeforeClass
	public static void startDirectory() throws Exception {
		System.setProperty("dk.melnovex.spnego.config", "../example/spnego.properties");
		Configuration.setConfiguration(new ConfigFile(new File("../example/spnego-jaas.conf").toURI()));
		setConfig(new Config());
		standin.ActiveDirectory.start();
	}

	static Config setConfig(Config config) throws Exception {
		Field instance = Config.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Config old = (Config) instance.get(null);
		instance.set(null, config);
		return old;
	}

	@Test
	public void basicLoginLooksUpTheUserWithGroups() throws Exception {
		// as the filter's Basic login: bind as the user, one full result
		List entries = ((spnego_PrincipalList) new spnego_UserQuery("alice", "Alice123", "alice", 1, true).run()).getEntries();
		assertEquals(1, entries.size());
		spnego_Principal alice = (spnego_Principal) entries.get(0);
		assertEquals(ALICE, alice.distinguishedName);
		assertEquals("alice", alice.accountName);
		assertEquals("alice@localhost", alice.userPrincipalName);
		assertEquals("localhost", alice.domain);
		assertEquals(Arrays.asList("CN=Domain Users,CN=Users,DC=localhost", "Domain Users",
				"CN=Developers,CN=Users,DC=localhost", "Developers"), alice.groups);
	}

	@Test
	public void canonicalGroupNames() throws Exception {
		spnego_UserQuery query = new spnego_UserQuery("alice@localhost", "Alice123", "alice@localhost", 1, true);
		query.useCanonicalNames = true;
		spnego_Principal alice = (spnego_Principal) ((spnego_PrincipalList) query.run()).getEntries().get(0);
		assertEquals(Arrays.asList("CN=Domain Users,CN=Users,DC=localhost", "localhost/Users/Domain Users",
				"CN=Developers,CN=Users,DC=localhost", "localhost/Users/Developers"), alice.groups);
	}

	@Test
	public void userByUserAtDomainAndByDn() throws Exception {
		assertEquals(Arrays.asList(BOB), ((spnego_PrincipalList) new spnego_UserQuery("bob@localhost", 0, false).run()).getEntries());
		assertEquals(Arrays.asList(BOB), ((spnego_PrincipalList) new spnego_UserQuery(BOB, 0, false).run()).getEntries());
		try {
			// the domain part, not the realm, names the search base
			new spnego_UserQuery("bob@other.net", 0, false).run();
			fail();
		} catch (NameNotFoundException e) {
		}
	}

	@Test
	public void allUsersAndTheSizeLimit() throws Exception {
		spnego_PrincipalList all = (spnego_PrincipalList) new spnego_UserQuery(null, 0, false).run();
		assertEquals(5, all.getEntries().size());
		assertTrue(all.getEntries().contains(ALICE));
		assertTrue(!all.truncated);
		spnego_PrincipalList one = (spnego_PrincipalList) new spnego_UserQuery(null, 1, false).run();
		assertEquals(1, one.getEntries().size());
		assertTrue(one.truncated);
	}

	@Test
	public void directoryQueryWithAFilter() throws Exception {
		List entries = ((spnego_PrincipalList) new spnego_DirectoryQuery("(&(objectClass=person)(sAMAccountName=b*))", 0, true).run()).getEntries();
		assertEquals(1, entries.size());
		spnego_Principal bob = (spnego_Principal) entries.get(0);
		assertEquals(BOB, bob.distinguishedName);
		assertEquals(DOMAIN_SID + "-451", bob.sid.toString());
		assertEquals("bob@localhost", bob.userPrincipalName);
		assertEquals(Arrays.asList("CN=Domain Users,CN=Users,DC=localhost", "Domain Users"), bob.groups);
		spnego_Principal developers = (spnego_Principal) ((spnego_PrincipalList) new spnego_DirectoryQuery("(cn=Developers)", 0, true).run()).getEntries().get(0);
		assertEquals(Arrays.asList(ALICE, "alice"), developers.members);
	}

	@Test
	public void canonicalNameOfADnWithAnEscapedComma() {
		assertEquals("localhost/Users/Smith, John", new spnego_DirectoryQuery().distinguishedNameToCanonical("CN=Smith\\, John,CN=Users,DC=localhost"));
	}

	@Test
	public void domainAndGroupSids() throws Exception {
		Properties p = (Properties) new spnego_SidQuery().run();
		assertEquals(DOMAIN_SID, p.getProperty("domain.dc.localhost.objectSid"));
		assertEquals("Domain Admins", p.getProperty("objectSid." + DOMAIN_SID + "-200"));
		assertEquals("Domain Users", p.getProperty("objectSid." + DOMAIN_SID + "-201"));
		assertEquals("Developers", p.getProperty("objectSid." + DOMAIN_SID + "-452"));
		assertEquals(4, p.size());
		spnego_SidQuery canonical = new spnego_SidQuery();
		canonical.useCanonicalNames = true;
		assertEquals("localhost/Users/Developers", ((Properties) canonical.run()).getProperty("objectSid." + DOMAIN_SID + "-452"));
	}

	@Test
	public void oneSidByItsBinaryValue() throws Exception {
		Properties p = (Properties) new spnego_SidQuery(DOMAIN_SID + "-450").run();
		assertEquals(1, p.size());
		assertEquals("alice", p.getProperty("objectSid." + DOMAIN_SID + "-450"));
	}

	@Test
	public void bindErrors() throws Exception {
		try {
			new spnego_UserQuery("alice", "wrong", "alice", 1, true).run();
			fail();
		} catch (AuthenticationException e) {
		}
		// settings without jndi userid and password: the simple bind is refused before connecting
		File empty = File.createTempFile("spnego", ".properties");
		System.setProperty("dk.melnovex.spnego.config", empty.getPath());
		Config saved = setConfig(new Config());
		try {
			new spnego_UserQuery("bob", 0, false).run();
			fail();
		} catch (NamingException e) {
			assertTrue(e.getMessage().startsWith("when using SIMPLE authentication"));
		} finally {
			setConfig(saved);
			System.setProperty("dk.melnovex.spnego.config", "../example/spnego.properties");
			empty.delete();
		}
	}
}
