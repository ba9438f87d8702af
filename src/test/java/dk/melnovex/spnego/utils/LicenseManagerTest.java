package dk.melnovex.spnego.utils;

import static org.junit.Assert.*;

import org.junit.Test;

/** No licence file here: every way in is refused, also after a first refusal. */
public class LicenseManagerTest {

	@Test
	public void refusesWithoutALicenceFile() throws Exception {
		for (int i = 0; i < 2; i++) {
			try {
				spnego_LicenseManager.getInstance().checkDomain("LOCALHOST", "SPNEGO");
				fail("licence check passed");
			} catch (RuntimeException expected) {
			}
		}
		try {
			spnego_LicenseManager.main(new String[0]);
			fail("licence check passed");
		} catch (RuntimeException expected) {
		} finally {
			System.clearProperty("dk.melnovex.debug"); // set by main
			System.clearProperty("dk.melnovex.security.license");
		}
	}
}
