package dk.melnovex.tunnel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ByteArrayPoolTest {

	@Test
	public void releasedArraysComeBackLastFirst() {
		byte[] a = ByteArrayPool.acquire(), b = ByteArrayPool.acquire();
		assertEquals(65536, a.length);
		assertNotSame(a, b);
		ByteArrayPool.release(a);
		ByteArrayPool.release(b);
		ByteArrayPool.release(null);
		assertSame(b, ByteArrayPool.acquire());
		assertSame(a, ByteArrayPool.acquire());
	}

	@Test
	public void releasedStreamsComeBackReset() throws Exception {
		ByteArrayOutputStream s = StreamPool.acquire();
		s.write("old".getBytes());
		StreamPool.release(s);
		StreamPool.release(null);
		assertSame(s, StreamPool.acquire());
		assertEquals(0, s.size());
		assertNotSame(s, StreamPool.acquire());
	}
}
