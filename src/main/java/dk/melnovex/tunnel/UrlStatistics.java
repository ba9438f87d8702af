/*
 * Stores per-request details in a bounded list and counts requests in 3-second intervals through a
 * daemon thread that the first record call starts. record appends a Sample, dropping the oldest
 * once 1000 are held, and increments pending; every 3 seconds the thread moves pending into a
 * window of at most 20 counts, which getRecentTotal sums. All shared state is changed under the
 * object's lock.
 */
package dk.melnovex.tunnel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Vector;

/**
 * Keeps the most recent recorded requests and counts the requests recorded
 * in each 3 second interval over the last 20 intervals.
 */

public class UrlStatistics implements Runnable
	{
	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private static final int MAX_STATS = 1000;
	private Vector stats = new Vector();
	/**
	 * Total of record calls, never reset, unlike pending.
	 */
	int count = 0;
	private int pending = 0;
	private Vector samples = new Vector();
	private boolean timerStarted = false;

	public synchronized void record(String conn, String serviceName, String serviceAddress, int elapsed, int upload, int download, int totalTime, Throwable error, int callingServlet, boolean authenticated)
		{
		if (!timerStarted)
			{
			timerStarted = true;
			Thread t = new Thread(this);
			t.setName("URLStatistics timer");
			// As a daemon, the timer does not keep the JVM running.
			t.setDaemon(true);
			t.start();
			}

		Sample s = new Sample();

		s.error = conn;
		s.service = serviceName;
		s.address = serviceAddress;
		s.errorCode = elapsed;
		s.upload = upload;
		s.download = download;
		s.downloadTime = totalTime;
		s.mode = callingServlet;
		s.date = new Date();
		s.encrypted = authenticated;

		count++;
		pending++;

		if (error != null)
			{
			// Keeps the stack trace as text in the Sample.
			StringWriter strace = new StringWriter();
			PrintWriter ptrace = new PrintWriter(strace);
			error.printStackTrace(ptrace);
			ptrace.flush();
			s.errorStackTrace = strace.toString();
			}

		if (stats.size() >= MAX_STATS)
			stats.removeElementAt(0);

		stats.addElement(s);
		}

	public synchronized Sample[] getStats()
		{
		Sample[] ret = new Sample[stats.size()];
		stats.copyInto(ret);
		return ret;
		}

	public int getRecentTotal()
		{
		int total = 0;
		synchronized (this)
			{
			int sampleCount = samples.size();
			for (int i = 0; i < sampleCount; i++)
				total += ((Integer)samples.elementAt(i)).intValue();
			}
		return total;
		}

	public void run()
		{
		try
			{
			while (true)
				{
				synchronized (this)
					{
					// With 7 records in an interval, 7 is pushed and pending goes back to 0; the
					// 21st push drops the oldest count, so the window spans about 60 seconds.
					Integer s = new Integer(pending);
					pending = 0;
					samples.addElement(s);
					if (samples.size() > 20)
						samples.removeElementAt(0);
					}
				try
					{
					// The sleep runs outside the lock, so record is not blocked.
					Thread.sleep(3000);
					}
				catch (InterruptedException ie)
					{
					}
				}
			}
		catch (Throwable t)
			{
			/* Should not get here, when thread is not used anymore */
			}
		}

	private static class Sample
		{
		public Date date;
		public String address;
		public String service;
		public String error;
		public String errorStackTrace;
		public int errorCode;
		public int mode;
		public int upload;
		public int download;
		public int downloadTime;
		public boolean encrypted;

		}
	}
