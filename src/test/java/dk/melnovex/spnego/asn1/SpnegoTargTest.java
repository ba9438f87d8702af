package dk.melnovex.spnego.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpnegoTargTest {

	@Test
	public void negTokenTargIsReadBackAsItWasWritten() throws Exception {
		byte[] token = { 0x6f, 0x10, 0x30, 0x0e, 0x01, 0x02, 0x03 };
		byte[] encoded = Spnego.newSpnegoNegTokenTarg(token, true).getEncodedNegTokenTarg();

		Spnego read = new Spnego(encoded);
		assertTrue(read.isNegTokenTarg());
		assertTrue(read.negTokenTargIsAcceptComplete());
		assertArrayEquals(token, read.getNegTokenTargResponseToken());
	}
}
