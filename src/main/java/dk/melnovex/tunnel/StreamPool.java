/*
 * Pools byte output streams on one shared static stack; acquire reuses the most recently released
 * stream or creates one with a 32768-byte initial buffer.
 */
package dk.melnovex.tunnel;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class StreamPool
	{

	private static Vector pool = new Vector();

	public synchronized static ByteArrayOutputStream acquire()
		{
		int l = pool.size();
		if (l > 0)
			{
			ByteArrayOutputStream stream = (ByteArrayOutputStream)pool.elementAt(l - 1);
			pool.removeElementAt(l - 1);
			// Empties the reused stream so earlier contents are not handed to the new caller.
			stream.reset();
			return stream;
			}
		return new ByteArrayOutputStream(32768);
		}

	public synchronized static void release(ByteArrayOutputStream stream)
		{
		if (stream != null)
			pool.addElement(stream);
		}

	}
