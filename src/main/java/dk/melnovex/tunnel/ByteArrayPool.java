/*
 * Keeps released 64 KiB byte buffers on one static stack shared by all callers; acquire reuses the
 * most recent one or allocates a new one.
 */
package dk.melnovex.tunnel;

import java.util.Vector;

public class ByteArrayPool
	{

	private static Vector pool = new Vector();

	public synchronized static byte[] acquire()
		{
		int l = pool.size();
		if (l > 0)
			{
			byte[] buffer = (byte[])pool.elementAt(l - 1);
			pool.removeElementAt(l - 1);
			return buffer;
			}
		return new byte[65536];
		}

	public synchronized static void release(byte[] buffer)
		{
		if (buffer != null)
			pool.addElement(buffer);
		}

	}
