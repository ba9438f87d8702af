package dk.melnovex.spnego.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import dk.melnovex.spnego.org.bouncycastle.asn1.DERInteger;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DEROctetString;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERSequence;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERTaggedObject;

/** A PAC built by the MS-PAC layout: one PAC_INFO_BUFFER holding a KERB_VALIDATION_INFO in NDR. */
public class AuthorizationDataTest {

	static final int[] DOMAIN = { 21, 0xb8d92021, 0x3a33e28e, 0x75372034 };
	static final int[] EXTRA = { 21, 1111, 2222, 3333, 1000 };
	static final String[] NAMES = { "alice", "Alice Smith", "", "", "", "" };

	/** Positions in the PAC of the group array count, the fixed SidCount and the domain SID's count byte. */
	int groupsAt, sidCountAt, domainSidAt;

	byte[] pac() {
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(0).putInt(1).putInt(0).putLong(24);	// cBuffers, version, logon info entry
		b.put(new byte[] { 1, 0x10, 8, 0 }).putInt(0xcccccccc).putLong(0).putInt(0x20000);	// NDR headers, referent
		b.put(new byte[48]);	// six FILETIMEs
		for (String s : NAMES) header(b, s);
		b.putShort((short)0).putShort((short)0).putInt(0x451).putInt(513).putInt(2).putInt(0x20004);
		b.putInt(0x20).put(new byte[16]);	// user flags, session key
		header(b, "KDC");
		header(b, "LOCALHOST");
		b.putInt(0x20008).put(new byte[40]);	// logon domain SID pointer, reserved fields
		sidCountAt = b.position();
		b.putInt(1).putInt(0x2000c).putInt(0).putInt(0).putInt(0);	// extra SIDs, no resource groups
		for (String s : NAMES) string(b, s);
		groupsAt = b.position();
		b.putInt(2).putInt(513).putInt(7).putInt(0x452).putInt(7);
		string(b, "KDC");
		string(b, "LOCALHOST");
		domainSidAt = b.position() + 5;
		sid(b, DOMAIN);
		b.putInt(1).putInt(0x20010).putInt(7);
		sid(b, EXTRA);
		b.putInt(12, b.position() - 24).putLong(32, b.position() - 40);	// buffer size, object length
		return Arrays.copyOf(b.array(), b.position());
	}

	static void header(ByteBuffer b, String s) {
		b.putShort((short)(2 * s.length())).putShort((short)(2 * s.length())).putInt(0x20000 + s.length());
	}

	static void string(ByteBuffer b, String s) {
		b.putInt(s.length()).putInt(0).putInt(s.length()).put(s.getBytes(StandardCharsets.UTF_16LE));
		while (b.position() % 4 != 0) b.put((byte)0);
	}

	static void sid(ByteBuffer b, int[] sub) {
		b.putInt(sub.length).put(new byte[] { 1, (byte)sub.length, 0, 0, 0, 0, 0, 5 });
		for (int s : sub) b.putInt(s);
	}

	/** AD-IF-RELEVANT around AD-WIN2K-PAC, as a KDC puts it in the ticket's authorization-data. */
	static AuthorizationData read(byte[] pac) throws IOException {
		byte[] inner = entry(128, pac);
		return new AuthorizationData(new Asn1Reader(entry(1, inner)));
	}

	static byte[] entry(int type, byte[] data) {
		DERObject e = new DERSequence(new DERObject[] { new DERTaggedObject(0, new DERInteger(type)), new DERTaggedObject(1, new DEROctetString(data)) });
		return new DERSequence(new DERObject[] { e }).getEncoded();
	}

	@Test
	public void logonPropertiesOfAPac() throws Exception {
		Properties p = AuthorizationData.getLogonProperties(read(pac()));
		assertEquals("alice", p.get("userName"));
		assertEquals("Alice Smith", p.get("fullName"));
		assertEquals("LOCALHOST", p.get("logonDomain"));
		assertEquals("KDC", p.get("logonSrv"));
		assertEquals("1105", p.get("useridRid"));
		assertEquals("513", p.get("primaryGroupRid"));
		String domain = "S-15-b8d92021-3a33e28e-75372034";
		assertEquals(domain, p.get("logonDomainSid"));
		assertEquals(Arrays.asList(domain + "-201", domain + "-452", "S-15-457-8ae-d05-3e8"), p.get("objectSids"));
		assertEquals(Arrays.asList(), p.get("roles"));
	}

	@Test
	public void pacRunningPastItsDataIsRefused() throws Exception {
		int[][] cases = {
			{ 0, 1000 },	// buffer count
			{ 16, 2000 },	// buffer offset
			{ 12, 2000 },	// buffer size
			{ 12, 12 },	// logon info shorter than its NDR headers
			{ 32, 2000 },	// object length
			{ -1, 2000 },	// group count
			{ -2, 2 },	// SidCount above the extra SID array's count
			{ -3, 0xc8 },	// sub-authority count of the domain SID
		};
		for (int[] c : cases) {
			byte[] pac = pac();
			int at = c[0] == -1 ? groupsAt : c[0] == -2 ? sidCountAt : c[0] == -3 ? domainSidAt : c[0];
			ByteBuffer.wrap(pac).order(ByteOrder.LITTLE_ENDIAN).putInt(at, c[1]);
			try {
				read(pac);
				fail("read with " + c[1] + " at " + at);
			} catch (IOException expected) {
			}
		}
	}
}
