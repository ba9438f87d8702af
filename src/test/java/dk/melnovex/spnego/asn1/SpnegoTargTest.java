package dk.melnovex.spnego.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class SpnegoTargTest {

	@Test
	public void negTokenTargIsReadBackAsItWasWritten() throws Exception {
		byte[] token = { 0x6f, 0x10, 0x30, 0x0e, 0x01, 0x02, 0x03 };
		for (boolean completed : new boolean[] { true, false }) {
			byte[] encoded = Spnego.newSpnegoNegTokenTarg(token, completed).getEncodedNegTokenTarg();

			Spnego read = new Spnego(encoded);
			assertTrue(read.isNegTokenTarg());
			assertEquals(completed, read.negTokenTargIsAcceptComplete());
			assertArrayEquals(token, read.getNegTokenTargResponseToken());
		}
	}

	@Test
	public void unknownFieldAndWrongKindOfTokenAreRefused() throws Exception {
		byte[] encoded = Spnego.newSpnegoNegTokenTarg(new byte[] { 1 }, true).getEncodedNegTokenTarg();
		// a1 len 30 len, [0] negState (5 bytes), [1] supportedMech, then [2] responseToken made [4]
		encoded[11 + encoded[10]] = (byte)0xa4;
		try {
			new Spnego(encoded);
			fail("unknown field read");
		} catch (IOException expected) {
		}
		try {
			Spnego.newSpnegoNegTokenTarg(null, true).getInnerContextToken();
			fail("inner token of a NegTokenTarg");
		} catch (IOException expected) {
		}
		try {
			new Spnego(new NegTokenInit()).negTokenTargIsAcceptComplete();
			fail("accept state of a NegTokenInit");
		} catch (IOException expected) {
		}
	}
}
