package dk.melnovex.spnego.utils;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class XmlUtilsTest {

	@Test
	public void substringBetweenIgnoresCase() {
		String xml = "<a><NAME>x</name></a>";
		assertEquals("x", XmlUtils.substringBetween("<Name>", xml, "</Name>", false));
		assertEquals("<NAME>x</name>", XmlUtils.substringBetween("<Name>", xml, "</Name>", true));
		assertNull(XmlUtils.substringBetween("<Value>", xml, "</Value>", false));
	}

	@Test
	public void parseNameValuesReadsEveryValueForm() throws Exception {
		String xml = "<SignatureProperties>"
				+ "<SignatureProperty><Name>a\\,b</Name><Value>1\\=2</Value></SignatureProperty>"
				+ "<SignatureProperty><Name>hidden</Name><Value VisibleToSigner=\"no\">h</Value></SignatureProperty>"
				+ "<SignatureProperty><Name>shown</Name><Value VisibleToSigner=\"yes\">s</Value></SignatureProperty>"
				+ "</SignatureProperties>";
		Properties p = XmlUtils.parseNameValues(xml, true);
		assertEquals(3, p.size());
		assertEquals("1=2", p.getProperty("a,b"));
		assertEquals("h", p.getProperty("hidden"));
		assertEquals("s", p.getProperty("shown"));
		assertEquals("1\\=2", XmlUtils.parseNameValues(xml, false).getProperty("a\\,b"));
	}

	@Test
	public void unescapeDropsTheBackslash() {
		assertEquals("a,b<>#+=;x\\", XmlUtils.unescape("a\\,b\\<\\>\\#\\+\\=\\;\\x\\\\"));
	}
}
