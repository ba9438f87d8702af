package dk.melnovex.spnego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dk.melnovex.spnego.jndi.DirectoryQueryTest;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Group SIDs of a logon (spnego_Sid string form, as AuthorizationData gives them) mapped to group
 * names through the Active Directory stand-in.
 */
public class PacMapTest {

	static final String DOMAIN_SID = "S-15-b8d92021-3a33e28e-75372434";

	@BeforeClass
	public static void startDirectory() throws Exception {
		DirectoryQueryTest.startDirectory();
	}

	@Test
	public void groupSidsMapToNamesAndUnmappedSidsStay() {
		Properties logon = new Properties();
		logon.put("objectSids", Arrays.asList(new String[] { DOMAIN_SID + "-201", null, DOMAIN_SID + "-452", DOMAIN_SID + "-3e7" }));
		PacMap map = PacMap.getInstance();
		assertEquals(Arrays.asList("Domain Users", "Developers", DOMAIN_SID + "-3e7"), map.getRoleNames(logon));
		assertEquals("Developers", map.getRoleName(DOMAIN_SID + "-452"));
	}

	@Test
	public void noObjectSidsGivesNull() {
		assertNull(PacMap.getInstance().getRoleNames(new Properties()));
		assertNull(PacMap.getInstance().getRoleNames(null));
	}
}
