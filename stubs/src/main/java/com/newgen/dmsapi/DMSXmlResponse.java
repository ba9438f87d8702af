/*
 * Stand-in for the document server's XML response reader, which is not rebuilt.
 */
package com.newgen.dmsapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMSXmlResponse {

	private String xml;

	public DMSXmlResponse(String xml) {
		this.xml = xml;
	}

	/**
	 * The text of the element named tag, its case ignored; empty when it is absent or the XML is null.
	 */
	public String getVal(String tag) {
		if (xml == null) {
			return "";
		}
		Matcher m = Pattern.compile("<" + Pattern.quote(tag) + ">(.*?)</" + Pattern.quote(tag) + ">",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
