package dk.melnovex.spnego.utils;

import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A list of Strings with a movable current position, built from an array or from a delimited string.
 */
public class StringList
	{

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	public Vector items = new Vector(); /* vector with objects of type String */
	int index = 0; /* current index in underlying vector */
	/**
	 * The generator is seeded from the clock, so pickRandom gives a different order on each run.
	 */
	Random random = new Random(System.currentTimeMillis());

	/**
	 * Creates a StringList object from an array of Strings.
	 */
	public StringList(String[] s)
		{
		this.items = new Vector();

		for (int i = 0; i < s.length; i++)
			{
			items.addElement(s[i]);
			}

		index = 0;
		}

	/**
	 * Adds the specified string to the list, but does not change the index position.
	 */
	synchronized public void add(String s)
		{
		items.addElement(s);
		}

	/**
	 * Creates an empty StringList. Default delimiters are (",;")
	 */
	public StringList()
		{
		this("");
		}

	/**
	 * Creates a StringList from a string. Default delimiters are (",;")
	 */
	public StringList(String liststring)
		{
		this(liststring, ",;");
		}

	/**
	 * Creates a StringList object from a string, specifying the delimiters. For each element in the string
	 * one trimmed Stringobject is created in the underlying vector. Delimiters for stringtokenizer.
	 */
	public StringList(String liststring, String delimiters)
		{
		// Every character in delimiters is a separator, and empty tokens between adjacent
		// delimiters are skipped. Each item is trimmed, so "a ; b" gives "a" and "b".
		StringTokenizer strEnum = new StringTokenizer(liststring, delimiters);

		this.items = new Vector();

		while (strEnum.hasMoreElements())
			{
			String s = (String)strEnum.nextElement();
			items.addElement(s.trim());
			}
		}

	/**
	 * This uses the given vector itself, so later changes to that vector show up in this list.
	 */
	public StringList(Vector stringVector)
		{
		items = stringVector;
		}

	synchronized public boolean contains(Object o)
		{
		if (o instanceof String)
			return items.contains(o);
		return false;
		}

	synchronized public boolean equals(Object o)
		{
		if (o instanceof StringList)
			return items.equals(((StringList)o).items);

		return false;
		}

	synchronized public String current()
		{
		// An empty list gives an empty string instead of failing.
		if (items.isEmpty())
			return "";

		return (String)(items.elementAt(index));
		}

	/**
	 * Returns the part before the first colon, so "l1:10" gives "l1". A string with no colon is
	 * returned whole.
	 */
	synchronized public String currentName()
		{
		int i = current().indexOf(":");

		if (i == -1)
			return current();
		else
			return current().substring(0, i);
		}

	/**
	 * Returns the string at the index position and advances the index, wrapping around to the start.
	 */
	synchronized public String next()
		{
		String ret;
		if (items.isEmpty())
			return "";
		ret = (String)(items.elementAt(index));
		// After the last item the index wraps to 0, so repeated calls cycle through the list.
		if (++index >= items.size())
			index = 0;
		return ret;
		}

	/**
	 * Returns the number after the first colon, so "l1:10" gives 10. It gives -1 when there is no
	 * colon or the rest is not an integer, as in "l4:x".
	 */
	synchronized public int currentNumber()
		{
		int i = current().indexOf(":");
		int l = current().length();

		if (i == -1)
			return -1;

		String s = current().substring(i + 1, l);

		try
			{
			return Integer.parseInt(s);
			}
		catch (Throwable t)
			{
			return -1;
			}
		}

	synchronized public String pickRandom()
		{
		if (items.isEmpty())
			return "";

		// The mask keeps the value in 0..65535, so the remainder is never negative. For example,
		// 0xFFFF0005 gives 5, and 5 % 3 = 2. Setting index lets current() read back the picked
		// item.
		index = (random.nextInt() & 0xffff) % items.size();

		return (String)(items.elementAt(index));
		}

	/**
	 * The result is sorted in natural order with duplicates removed.
	 */
	synchronized public Vector unique()
		{
		// Build a treeset out of the vector
		TreeSet treeSet = new TreeSet(items);

		// Return a vector built from the treeset
		return new Vector(treeSet);
		}

	/**
	 * Each item must have the form name=value. In "a=b=c" only "a" maps to "b", and the rest is
	 * ignored.
	 */
	synchronized public Properties toProperties()
		{
		Properties listprops = new Properties();

		for (int i = 0; i < items.size(); i++)
			{

			StringTokenizer st = new StringTokenizer((String)(items.elementAt(i)), "=");

			listprops.setProperty((String)(st.nextElement()), (String)st.nextElement());

			}

		return listprops;
		}

	synchronized public String[] toArray()
		{
		String[] l = new String[items.size()];

		items.copyInto(l);

		return l;
		}

	public static void main(String[] argv)
		{
		try
			{
			StringList sl;

			// test basic properties string
			sl = new StringList("l1:10 ; l2:20 ;l3:30; l4 ; l5;l6");

			sl = new StringList("configserver1:10,configserver2");

			for (int i = 0; i < 20; i++)
				{
				System.out.println(sl.pickRandom());

				System.out.println(sl.currentName() + "  :  " + sl.currentNumber());
				}

			// Test properties objects
			sl = new StringList("config=hhshshs,djfdfj=fdfdf,ddhfd=fdfdfdf");

			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}

		}

	@Override
	public String toString()
		{
		return join(';');
		}

	/**
	 * There is no trailing separator, and an empty list gives "".
	 */
	public String join(char joinChar)
		{
		int i;
		StringBuffer sb = new StringBuffer();

		if (!items.isEmpty())
			sb.append(items.elementAt(0).toString());

		for (i = 1; i < items.size(); i++)
			{
			sb.append(joinChar);
			sb.append(items.elementAt(i).toString());
			}
		return sb.toString();
		}

	}
