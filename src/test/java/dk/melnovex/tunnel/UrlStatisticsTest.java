package dk.melnovex.tunnel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class UrlStatisticsTest {

	@Test
	public void keepsTheLast1000SamplesAndCountsRecentRequests() throws Exception {
		UrlStatistics stats = new UrlStatistics();
		stats.record("c", "s0", "addr", 200, 1, 2, 3, new Exception("boom"), 0, true);
		// let the timer thread take its first count before the rest arrive
		Thread.sleep(300);
		for (int i = 1; i <= 1000; i++)
			stats.record("c", "s" + i, "addr", 200, 1, 2, 3, null, 0, false);
		Object[] samples = stats.getStats();
		assertEquals(1000, samples.length);
		Field service = samples[0].getClass().getField("service");
		service.setAccessible(true);
		assertEquals("s1", service.get(samples[0]));
		assertEquals("s1000", service.get(samples[999]));
		assertEquals(1001, stats.count);
		for (int i = 0; i < 80 && stats.getRecentTotal() < 1001; i++)
			Thread.sleep(50);
		assertEquals(1001, stats.getRecentTotal());
	}
}
