package dk.melnovex.spnego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SpnegoContextTest {

	@Test
	public void entryPointsStopAtTheLicenceCheck() throws Exception {
		try {
			new SpnegoContext().verifySpnegoToken("HTTP/localhost@LOCALHOST", new byte[] { 0x60, 0 });
			fail("verifySpnegoToken passed the licence check");
		} catch (RuntimeException e) {
			assertRefusal(e);
		}
		try {
			SpnegoContext.getSpnegoNegTokenInit("HTTP/localhost@LOCALHOST");
			fail("getSpnegoNegTokenInit passed the licence check");
		} catch (RuntimeException e) {
			assertRefusal(e);
		}
	}

	static void assertRefusal(RuntimeException e) {
		// thrown by checkUser, or by the licence loading of the first getInstance in this JVM
		assertEquals("dk.melnovex.spnego.utils.spnego_LicenseManager", e.getStackTrace()[0].getClassName());
	}
}
