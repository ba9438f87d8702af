package dk.melnovex.spnego.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import dk.melnovex.spnego.asn1.Spnego;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class URLAuthClientTest {
	static HttpServer server;

	/** Serves /<status>/<complete|incomplete|none>: that status with a Negotiate NegTokenTarg (or none). */
	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String[] p = ex.getRequestURI().getPath().split("/");
			if (!p[2].equals("none")) {
				byte[] targ = Spnego.newSpnegoNegTokenTarg(new byte[] { 1, 2, 3 }, p[2].equals("complete")).getEncodedNegTokenTarg();
				ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate " + Base64.getEncoder().encodeToString(targ));
			}
			ex.sendResponseHeaders(Integer.parseInt(p[1]), 2);
			ex.getResponseBody().write("ok".getBytes());
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void readsTheServersNegotiateReply() throws Exception {
		URLAuthClient client = new URLAuthClient();
		Spnego reply = client.authenticate(url("/200/complete"), "Negotiate AAAA");
		assertTrue(reply.negTokenTargIsAcceptComplete());
		assertTrue(client.isAuthenticated());

		client = new URLAuthClient();
		assertFalse(client.authenticate(url("/200/incomplete"), "Negotiate AAAA").negTokenTargIsAcceptComplete());
		assertFalse(client.isAuthenticated());
	}

	@Test
	public void a401ReplyIsReturnedForAnotherRound() throws Exception {
		URLAuthClient client = new URLAuthClient();
		Spnego reply = client.authenticate(url("/401/incomplete"), "Negotiate AAAA");
		assertFalse(reply.negTokenTargIsAcceptComplete());
		assertFalse(client.isAuthenticated());
	}

	@Test
	public void noNegotiateReplyGivesNull() throws Exception {
		assertNull(new URLAuthClient().authenticate(url("/200/none"), "Negotiate AAAA"));
		assertNull(new URLAuthClient().authenticate(url("/404/none"), "Negotiate AAAA"));
	}

	@Test
	public void aMalformedOrNonHttpUrlGivesNull() throws Exception {
		assertNull(new URLAuthClient().authenticate("no url", "Negotiate AAAA"));
		assertNull(new URLAuthClient().authenticate("file:/nonexistent/page", "Negotiate AAAA"));
	}

	@Test
	public void readsTheReplyWithDebugLogging() throws Exception {
		Logger logger = Logger.getLogger(URLAuthClient.class.getName());
		logger.setLevel(Level.FINE);
		try {
			URLAuthClient client = new URLAuthClient();
			assertTrue(client.authenticate(url("/200/complete"), "Negotiate AAAA").negTokenTargIsAcceptComplete());
			assertTrue(client.isAuthenticated());
		} finally {
			logger.setLevel(null);
		}
	}
}
