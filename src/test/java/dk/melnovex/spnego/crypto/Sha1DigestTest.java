package dk.melnovex.spnego.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class Sha1DigestTest {

	@Test
	public void agreesWithTheJdkSha1() throws Exception {
		String[] inputs = { "", "abc", "a".repeat(55), "a".repeat(56), "a".repeat(64), "a".repeat(1000) };
		for (String s : inputs) {
			byte[] expected = MessageDigest.getInstance("SHA-1").digest(s.getBytes());
			assertArrayEquals(s, expected, Sha1Digest.hashBytes(s.getBytes()));
			MessageDigest d = new Sha1Digest();
			d.update(s.getBytes());
			MessageDigest half = (MessageDigest) d.clone();
			assertArrayEquals(s, expected, d.digest());
			assertArrayEquals(s, expected, half.digest());
		}
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", String.format("%040x", new BigInteger(1, Sha1Digest.hashBytes("abc".getBytes()))));
	}

	@Test
	public void mainRuns() {
		Sha1Digest.main(new String[0]);
	}
}
