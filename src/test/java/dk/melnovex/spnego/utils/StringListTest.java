package dk.melnovex.spnego.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class StringListTest {

	@Test
	public void splitsTrimsAndWalksTheList() {
		StringList sl = new StringList("l1:10 ; l2:20 ;;l3:x, l4");
		assertEquals(Arrays.asList("l1:10", "l2:20", "l3:x", "l4"), sl.items);
		assertEquals("l1", sl.currentName());
		assertEquals(10, sl.currentNumber());
		assertEquals("l1:10", sl.next());
		assertEquals("l2:20", sl.current());
		sl.next();
		assertEquals("l3", sl.currentName());
		assertEquals(-1, sl.currentNumber());
		sl.next();
		assertEquals("l4", sl.currentName());
		assertEquals(-1, sl.currentNumber());
		assertEquals("l4", sl.next());
		assertEquals("l1:10", sl.current());
		assertEquals("l1:10;l2:20;l3:x;l4", sl.toString());
		assertEquals("a|b", new StringList("a b", " ").join('|'));
		assertEquals("", new StringList().current());
		assertEquals("", new StringList().next());
		assertEquals("", new StringList().join(','));
	}

	@Test
	public void uniqueSortsAndDropsDuplicates() {
		assertEquals(Arrays.asList("a", "b", "c"), new StringList(new String[] { "c", "a", "b", "a" }).unique());
	}

	@Test
	public void toPropertiesTakesNameAndFirstValue() {
		Properties p = new StringList("config=x,djf=y=z").toProperties();
		assertEquals(2, p.size());
		assertEquals("x", p.getProperty("config"));
		assertEquals("y", p.getProperty("djf"));
	}

	@Test
	public void pickRandomMovesCurrent() {
		StringList sl = new StringList("a:1,b:2,c:3");
		for (int i = 0; i < 20; i++) {
			String s = sl.pickRandom();
			assertTrue(sl.contains(s));
			assertEquals(s, sl.current());
		}
	}

	@Test
	public void mainRuns() {
		StringList.main(new String[0]);
	}
}
