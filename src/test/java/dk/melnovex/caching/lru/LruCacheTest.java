package dk.melnovex.caching.lru;

import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class LruCacheTest {

	/** Records every callback as "event:key[:reason]". */
	static class Recorder implements CacheListener {
		final List<String> events = new Vector<String>();
		public void onHit(Object key) { events.add("hit:" + key); }
		public void onMiss(Object key) { events.add("miss:" + key); }
		public void onAdded(Object key, Object object) { events.add("added:" + key); }
		public void onRemoved(Object key, Object object, int reason) { events.add("removed:" + key + ":" + reason); }
		public void onFlushed(Enumeration entries) {
			while (entries.hasMoreElements())
				events.add("flushed:" + ((CacheEntry) entries.nextElement()).key);
		}
		void await(String event) throws InterruptedException {
			for (int i = 0; i < 300 && !events.contains(event); i++)
				Thread.sleep(50);
			assertTrue(events + " lacks " + event, events.contains(event));
		}
	}

	@Test
	public void putGetRemoveFlushTellListeners() {
		LruCache cache = new LruCache();
		Recorder r = new Recorder();
		cache.addListener(r);
		cache.put("a", "A");
		assertEquals("A", cache.get("a"));
		assertNull(cache.get("b"));
		cache.remove("a");
		cache.remove("a");
		assertNull(cache.get("a"));
		cache.put("c", "C");
		cache.flush();
		assertEquals(0, cache.size());
		assertEquals("[added:a, hit:a, miss:b, removed:a:4, miss:a, added:c, flushed:c]", r.events.toString());
		cache.removeListener(r);
		cache.put("d", "D");
		assertEquals(7, r.events.size());
		assertArrayEquals(new Object[] { "D" }, cache.toArray());
	}

	@Test
	public void loaderFillsMissesButNullIsNotCached() {
		final List<Object> asked = new Vector<Object>();
		LruCache cache = new LruCache(new CacheLoader() {
			public Object load(Object key) {
				asked.add(key);
				return "none".equals(key) ? null : "v" + key;
			}
		}, "test");
		Recorder r = new Recorder();
		cache.addListener(r);
		assertEquals("vk", cache.get("k"));
		assertEquals("vk", cache.get("k"));
		assertNull(cache.get("none"));
		assertNull(cache.get("none"));
		assertEquals("[k, none, none]", asked.toString());
		assertEquals("[miss:k, added:k, hit:k, miss:none, miss:none]", r.events.toString());
	}

	/** The first sweep may come only after the initial 10 s sleep (if the flusher began it before setSleepInterval); later ones every 100 ms. */
	@Test
	public void flusherEvictsOldIdleAndLeastUsed() throws Exception {
		LruCache cache = new LruCache();
		Recorder r = new Recorder();
		cache.addListener(r);
		cache.setSleepInterval(100);
		cache.setMaxAge(1000);
		cache.setAccessTimeout(3000);
		assertEquals(3000, cache.getMaxAge());
		cache.setMaxAge(0);
		cache.setAccessTimeout(0);
		cache.maxSize = 2;
		cache.put("x", "X");
		cache.get("x");
		cache.get("x");
		cache.put("y", "Y");
		cache.get("y");
		cache.put("z", "Z");
		r.await("removed:z:" + CacheListener.REASON_LEAST_USED);
		r.await("removed:y:" + CacheListener.REASON_LEAST_USED);
		assertEquals("X", cache.get("x"));
		assertEquals(1, cache.size());

		cache.remove("x");
		cache.maxSize = 1000;
		cache.setAccessTimeout(300);
		cache.setMaxAge(0);
		cache.put("idle", "I");
		r.await("removed:idle:" + CacheListener.REASON_ACCESS_TIMEOUT);

		cache.setAccessTimeout(0);
		cache.setMaxAge(600);
		cache.put("old", "O");
		long start = System.currentTimeMillis();
		while (cache.get("old") != null)
			Thread.sleep(20);
		assertTrue(System.currentTimeMillis() - start >= 600);
		r.await("removed:old:" + CacheListener.REASON_MAX_AGE);
		assertFalse(r.events.contains("removed:x:" + CacheListener.REASON_LEAST_USED));
	}
}
