package dk.melnovex.spnego.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class XorCipherTest {

	static String main(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			XorCipher.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void roundTripWithHexAndBase64Keys() {
		String enc = XorCipher.encryptString("Admin123 æø", "11:22:33:44");
		assertTrue(enc.startsWith("{base64}"));
		assertFalse(enc.contains("Admin"));
		assertEquals("Admin123 æø", XorCipher.decryptString(enc, "11:22:33:44"));
		assertEquals(enc, XorCipher.encryptString("Admin123 æø", "{base64}ESIzRA=="));
		assertEquals("Admin123 æø", XorCipher.decryptString(enc, "{base64}ESIzRA=="));
	}

	@Test
	public void mainPrintsScrambledTextKeyAndCodeLine() {
		String out = main("Secret123", "11:22:33:44");
		String enc = XorCipher.encryptString("Secret123", "{base64}ESIzRA==");
		assertTrue(out, out.contains("/* \"Secret123\" */"));
		assertTrue(out, out.contains("(\"" + enc + "\",\r\n\"{base64}ESIzRA==\");"));

		out = main("Secret123");
		Matcher m = Pattern.compile("\\(\"(\\{base64\\}\\S+)\",\r\n\"(\\{base64\\}\\S+)\"\\);").matcher(out);
		assertTrue(out, m.find());
		assertEquals("Secret123", XorCipher.decryptString(m.group(1), m.group(2)));
	}
}
