/*
 * Finds text between tags matched without regard to case, and turns a run of Name and Value tag
 * pairs into a Properties table, optionally removing backslash escapes from each name and value.
 * parseNameValues cuts each pair out of the data, then uses substringBetween to pull out the name
 * and one of three Value tag forms, and unescape to undo the escapes.
 */
package dk.melnovex.spnego.utils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class XmlUtils
	{

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	public static String substringBetween(String sBeginTag, String string, String sEndTag, boolean fIncludeBoundaries)
		{
		// Both tags are matched on lowercased copies, but the returned text keeps its original
		// case.
		int i = string.toLowerCase().indexOf(sBeginTag.toLowerCase());

		if (i == -1)
			{
			return null;
			}

		// The search for the end tag starts at the begin tag, so an end tag earlier in the string
		// is skipped.
		int j = string.toLowerCase().indexOf(sEndTag.toLowerCase(), i);

		if (fIncludeBoundaries)
			{
			j += sEndTag.length();
			}

		// For "<a>x</a>" without boundaries, i is 0 and j is 4, giving "x"; with boundaries, j
		// becomes 8 and the whole string is returned.
		return string.substring(i + (fIncludeBoundaries ? 0 : sBeginTag.length()), j);
		}

	public static Properties parseNameValues(String xmlData, boolean fUnEscape) throws UnsupportedEncodingException
		{
		Properties sp = new Properties();
		int j = 0;
		int k;
		for (; j < xmlData.length(); j = k)
			{
			int l = xmlData.indexOf("<Name>", j);
			k = xmlData.indexOf("</Value>", j);
			if (l == -1)
				break;
			// Moves k past the 8 characters of "</Value>", so the next pass searches after this
			// pair.
			k += 8;
			String pair = xmlData.substring(l, k);
			String name = XmlUtils.substringBetween("<Name>", pair, "</Name>", false);
			if (fUnEscape)
				name = XmlUtils.unescape(name);
			String value = XmlUtils.substringBetween("<Value>", pair, "</Value>", false);
			// Tries the two VisibleToSigner forms of the Value tag in turn.
			if (value == null)
				value = XmlUtils.substringBetween("<Value VisibleToSigner=\"no\">", pair, "</Value>", false);
			if (value == null)
				value = XmlUtils.substringBetween("<Value VisibleToSigner=\"yes\">", pair, "</Value>", false);
			sp.setProperty(name, fUnEscape ? XmlUtils.unescape(value) : value);
			}
		return sp;
		}

	public static String unescape(String s)
		{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
			{
			if (s.charAt(i) == '\\')
				{
				i++;
				// Drops the backslash and appends the next character as it is; the listed cases
				// give the same result as the default.
				switch (s.charAt(i))
					{
					case ',':
						result.append(',');
						break;
					case '<':
						result.append('<');
						break;
					case '>':
						result.append('>');
						break;
					case '#':
						result.append('#');
						break;
					case '+':
						result.append('+');
						break;
					case '=':
						result.append('=');
						break;
					case ';':
						result.append(';');
						break;
					default:
						result.append(s.charAt(i));
					}
				}
			else
				result.append(s.charAt(i));
			}

		return result.toString();
		}

	}
