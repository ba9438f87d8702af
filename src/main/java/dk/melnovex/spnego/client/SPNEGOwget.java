package dk.melnovex.spnego.client;

import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.asn1.Spnego;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Command line client that fetches a URL using SPNEGO (Negotiate)
 * authentication for one or more userid/password pairs.
 * 
 * Options are read from spnegowget.properties (if present) and from the
 * command line: -v, -np, -skipchallenge, -realm, -userids, -userid, -t, -url.
 */
public class SPNEGOwget {
	private String name;
	private int bytesRead;
	private boolean verbose;
	private boolean printBody;
	private static PrintStream out = System.out;

	public SPNEGOwget() {
		name = SPNEGOwget.class.getName();

		// defaults
		printBody = true;

	} // constructor

	/**
	 * Settings from the properties file are read first and command-line options after, so the
	 * command line wins where both are given.
	 */
	public static void main(String args[]) throws Exception {
		SPNEGOwget me = new SPNEGOwget();

		String str = null;
		String REALM = null;
		Properties props = new Properties();
		String theURL = null;

		int times = 1;
		boolean skipChallenge = false;
		File propFile = new File("spnegowget.properties");

		if (propFile.exists()) {
			FileInputStream inStream = null;
			try {

				// load the properties into the system properties
				inStream = new FileInputStream(propFile);
				// The file is merged into the system properties, so its entries are visible
				// JVM-wide for the rest of the run.
				Properties sprops = System.getProperties();
				sprops.load(inStream);
				System.setProperties(sprops);
				if (sprops.getProperty("verbose") != null
						&& sprops.getProperty("verbose").equalsIgnoreCase(
								"true"))
					me.verbose = true;
				else
					me.verbose = false;

				if (sprops.getProperty("skipchallenge") != null
						&& sprops.getProperty("skipchallenge").equalsIgnoreCase(
								"true"))
					skipChallenge = true;
				else
					skipChallenge = false;

				if (sprops.getProperty("repeat") != null)
					times = Integer.parseInt(sprops.getProperty("repeat"));

				if (sprops.getProperty("realm") != null)
					REALM = sprops.getProperty("realm");

				if (sprops.getProperty("url") != null)
					theURL = sprops.getProperty("url");

				// The value is "userid:password" split at the first ':'. A value without ':'
				// throws StringIndexOutOfBoundsException, and only one pair can come from this
				// file.
				if (sprops.getProperty("userid") != null) {
					String pair = sprops.getProperty("userid");
					props.setProperty(pair.substring(0, pair.indexOf(':')), pair
							.substring(pair.indexOf(':') + 1, pair.length()));
				}

			} finally {

				if (inStream != null)
					inStream.close();
			}
		} // if

		try {

			// Each branch advances counter itself. An option missing its value runs past args, and
			// the resulting ArrayIndexOutOfBoundsException leads to the usage text, as does an
			// unknown option.
			for (int counter = 0; counter < args.length;) {
				if (args[counter].equals("-v")) {
					counter++;

					me.verbose = true;
				} else if (args[counter].equals("-skipchallenge")) {
					counter++;

					skipChallenge = true;
				} else if (args[counter].equals("-np")) {
					counter++;

					// No printing of the content data
					me.printBody = false;
				} else if (args[counter].equals("-realm")) {
					counter++;
					REALM = args[counter++];
				} else if (args[counter].equals("-userids")) {
					// The file is in java.util.Properties format, one userid=password per line.
					counter++;
					str = args[counter++];
					props.load(new FileInputStream(str));
				} else if (args[counter].equals("-t")) {
					counter++;
					times = Integer.parseInt(args[counter++]);
				} else if (args[counter].equals("-userid")) {
					counter++;
					str = args[counter++];
					// The split is at the first ':', so "alice:pa:ss" gives userid "alice" and
					// password "pa:ss".
					props.setProperty(str.substring(0, str.indexOf(':')), str
							.substring(str.indexOf(':') + 1, str.length()));
				} else if (args[counter].equals("-url")) {
					counter++;
					theURL = args[counter++];
				} else {
					throw new ArrayIndexOutOfBoundsException("");
				}
			} // end for


			if (REALM == null) {
				System.err.println("REALM not specified");
				// Thrown only to reach the usage output in the catch below.
				throw new ArrayIndexOutOfBoundsException("");
			}
			if (props.isEmpty()) {
				System.err.println("No userid/password specified");
				throw new ArrayIndexOutOfBoundsException("");
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			// Print usage
			out
					.println("USAGE: " + me.name + " [-v] [-np] [-t <repeat>] -userids < file> -url <url>");
			out.println("\t-v  : verbose all action.");
			out.println("\t-np : don't print the data from the URL.");
			out
					.println("\t-userids < file> : A file containing a list of userid=password seperated by <cr-lf>");
			out.println("\t-t <number> : repeat test # times");
			out
					.println("\t-skipchallenge : skip the NEGOTIATE challenge and put SPNEGO directly on initial request (faster)");
			out.println("\t-realm <realm> : e.g. TEST.NET");
			out.println("\t-stats <file.slk> : write write internal statistics timing to spreadsheet format (SYLK)");
			out.println("\t-url <URL> : URL of webserver to test");
			System.exit(1);
		}

		// Fetch the URL for each userid/password entry.
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			String userid = (String) e.nextElement();
			String password = props.getProperty(userid);

			try {
				for (int i = 0; i < times; i++) {
					// Without -skipchallenge the first request carries no
					// token; if it is answered with 401 the request is
					// repeated with a SPNEGO token.
					int ret = me.fetchUrl(theURL, REALM, userid, password,
							skipChallenge);
					// -1 means there was no Negotiate challenge or the URL is not HTTP. The whole
					// run stops, remaining userids included.
					if (ret == -1) {
						System.err
								.println("non supported state, exit'ing...");
						System.exit(-1);
					}
					if (ret == HttpURLConnection.HTTP_UNAUTHORIZED) {
						// Try again with a token (see above comment)
						me.fetchUrl(theURL, REALM, userid, password, true);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} // end for

	} // end main

	/**
	 * Returns 401 when a Negotiate challenge came with 401, and the response code when a Negotiate
	 * header came with any other status. Returns -1 when no Negotiate header was sent or the URL
	 * is not HTTP.
	 */
	private int fetchUrl(String theURL, String REALM, String userid,
			String password, boolean skipChallenge) throws Exception {
		// Open the URL for reading
		URLConnection con = new URL(theURL).openConnection();
		byte[] token = null;
		long start = 0;
		if (skipChallenge) {
			start = System.currentTimeMillis();
			token = SpnegoContext.getSpnegoNegTokenInit(theURL, REALM, userid,
					password);
			// The header value is "Negotiate " followed by the Base64 form of the token.
			con.setRequestProperty("Authorization", "Negotiate "
					+ new String(Base64.encode(token)));
		}

		// Only HTTP connections take part in the SPNEGO exchange; other
		// connections are just read.
		if (con instanceof HttpURLConnection) {
			start = System.currentTimeMillis();
			// This is a static setting and applies to every HttpURLConnection in the JVM.
			HttpURLConnection.setFollowRedirects(true);
			int rc = readResponse((HttpURLConnection) con);

			// check server side JDK
			String javaVendor = con.getHeaderField("X-java-vendor");
			if (javaVendor != null
					&& javaVendor.toLowerCase().indexOf("ibm") != -1) {
				if (printBody) {
					log("server side using IBM JDK: " + javaVendor);
				}
				// The system property stays set for the rest of the JVM's life, so it also holds
				// for later requests.
				System.setProperty("dk.melnovex.spnego.ibmJdkUsedOnServerSide", "true");
			}
			String authHeader = con.getHeaderField("WWW-Authenticate");
			if (printBody)
				log("AUTH challenge: " + authHeader);

			System.out.println("http response: " + rc);

			if (authHeader != null && authHeader.indexOf("Negotiate") != -1) {

				if (rc == HttpURLConnection.HTTP_UNAUTHORIZED) {
					return rc;
				}
				// The header is expected to start with "Negotiate "; the rest is taken as the
				// server's Base64 token.
				String npToken = authHeader.substring("Negotiate ".length(),
						authHeader.length());
				if (printBody)
					log("Auth response " + npToken
							+ "\r\n"
							+ HexDump.xdump(Base64.decode(npToken.getBytes())));

				start = System.currentTimeMillis();
				Spnego spnego = new Spnego(
						Base64.decode(npToken.getBytes()));
				spnego.negTokenTargIsAcceptComplete();
				if (printBody)
					log("negTokenTarg.isAcceptComplete="
							+ spnego.negTokenTargIsAcceptComplete());

				return rc;
			} else {
				return -1;// not supported
			}
		} else {
			// Read the URL
			readBody(con);
		}
		return -1;
	} // end fetchURL

	private void readBody(URLConnection con) throws IOException {
		// Open stream for reading data
		DataInputStream dis;

		dis = new DataInputStream(con.getInputStream());
		printHeaders(con);

		try {
			// Read all bytes from endpoint
			while (true) {
				// readUnsignedByte throws EOFException at end of stream; that exception ends the
				// loop and triggers the summary.
				printChar((char) dis.readUnsignedByte());
			}
		} catch (EOFException e) {
			if (printBody)
				log("\n");
			log(name + ": Read " + bytesRead + " bytes from " + con.getURL());
		} catch (IOException e) {
			out.println(e + ": " + e.getMessage());
			if (printBody)
				log("\n");
			log(name + ": Read " + bytesRead + " bytes from " + con.getURL());
		}
	} // end body

	/**
	 * The body is read only on 200; any other status is returned before reading.
	 */
	private int readResponse(HttpURLConnection con) throws IOException {
		long elapsedTime;
		DataInputStream dis;

		// Allows the user to respond interactively to the request for
		// user name and password.
		con.setAllowUserInteraction(true);

		log(name + ": Contacting the URL ...");

		con.connect();

		long tv0 = System.currentTimeMillis();

		log(name + ": Connect. Waiting for reply ...");

		// Get the response.
		if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// Open stream for reading data
			dis = new DataInputStream(con.getInputStream());
		} else {
			// Not OK: return the status code.
			return con.getResponseCode();
		}

		long tv1 = System.currentTimeMillis();

		// TIMING
		elapsedTime = (tv1 - tv0);

		log(name + ": The reply takes " + (int) elapsedTime + " ms");

		try {
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				printHeaders(con);

				// Read all bytes from endpoint
				while (true) {
					printChar((char) dis.readUnsignedByte());
				}
			} else {
				out.println(name + ": " + con.getResponseMessage());
			}
		} catch (EOFException e) {
			elapsedTime = (System.currentTimeMillis() - tv0);

			if (printBody)
				log("\n");

			// Print summary of request
			log(name + ": Read " + bytesRead + " bytes from " + con.getURL());
			log(name + ": HTTP/1.0 " + con.getResponseCode() + " "
					+ con.getResponseMessage());
			con.disconnect();
			// Bytes per millisecond equal thousands of bytes per second, so 51200 bytes in 400 ms
			// gives 128.0. Zero elapsed ms yields Infinity, or NaN when no bytes were read.
			float bytesPerMillis = (float) bytesRead / elapsedTime;
			log(name + ": It takes " + elapsedTime + " ms" + " (at "
					+ roundToHundredths(bytesPerMillis) + " K/sec).");
			if (con.usingProxy())
				log(name + ": This URL uses a proxy");
		} catch (IOException e) {
			out.println(e + ": " + e.getMessage());
			if (printBody)
				log("\n");

			// Print summary of request
			log(name + ": I/O Error : Read " + bytesRead + " bytes from "
					+ con.getURL());
			out.println(name + ": I/O Error " + con.getResponseMessage());
		}
		return con.getResponseCode();
	} // end read response

	private void printHeaders(URLConnection con) {
		log(this + ": Content-Length   : " + con.getContentLength());
		log(this + ": Content-Type     : " + con.getContentType());
		if (con.getContentEncoding() != null) {
			log(this + ": Content-Encoding : " + con.getContentEncoding());
		}
		if (printBody)
			log("");
	} // end print headers

	/**
	 * Every byte is counted even when not printed, so the byte total stays right with -np.
	 */
	private void printChar(char c) {
		if (printBody)
			out.print(c);
		bytesRead++;
	} // end print char

	/**
	 * Prints only with -v or verbose=true. The "http response" line and error lines print
	 * regardless.
	 */
	private void log(String theString) {
		if (verbose)
			out.println(theString);
	} // end log

	private float roundToHundredths(float f) {
		// For example 3.14159 gives round(314.159) = 314, then 3.14. The float cast keeps the
		// division from being an integer one.
		return (float) Math.round(f * 100) / 100;
	}

} // end class
