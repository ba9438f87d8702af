package dk.melnovex.tomcat55;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SPNEGOAuthenticator55 in Tomcat 5.5 (Valve55Example) on a free port, with the example web application.
 */
public class Valve55Test {

	private static Embedded tomcat;
	private static StandardContext context;
	private static SPNEGOAuthenticator55 valve;
	private static int port;
	private String session = "";
	private String sso = "";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.security.auth.login.config", new File("../example/spnego-jaas.conf").getCanonicalPath());
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// set as server.xml sets them; a listener class that can't be loaded keeps the one before it
		tomcat = Valve55Example.start("../example/webapp", port, new String[] { "basicAuth=true", "debug=1", "cache=true",
			"authListenerClass=dk.melnovex.tomcat55.ExampleListener", "authListenerClass=no.such.Listener" });
		context = (StandardContext) tomcat.getContainer().findChild("localhost").findChild("/valve");
		valve = (SPNEGOAuthenticator55) context.getPipeline().getValves()[0];
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/** A GET in this test's session (and its single sign-on when sendSso); returns the raw response. */
	private String get(String path, String authorization, boolean sendSso) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.getOutputStream().write(("GET /valve" + path + " HTTP/1.0\r\nCookie: " + session + (sendSso ? "; " + sso : "")
			+ "\r\n" + (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
		String response = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
		socket.close();
		Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID(SSO)?=[^;]*)").matcher(response);
		while (m.find()) {
			if (m.group(2) == null) session = m.group(1);
			else sso = m.group(1);
		}
		return response;
	}

	private static String basic(String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
	}

	@Test
	public void noCredentialsAreChallengedWithNegotiateAndBasicWhenOnThenSentToTheAlternateUrl() throws Exception {
		String r = get("/page", null, false);
		assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("WWW-Authenticate: Negotiate\r\nWWW-Authenticate: Basic\r\n"));
		valve.setAlternateAuthUrl("/valve/login.html");
		try {
			r = get("/page", null, false);
			assertTrue(r, r.startsWith("HTTP/1.1 302") && r.contains(":" + port + "/valve/login.html\r\n"));
		} finally {
			valve.setAlternateAuthUrl(null);
		}
		valve.setBasicAuth(false);
		try {
			session = "";
			r = get("/page", null, false);
			assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("WWW-Authenticate: Negotiate\r\n") && !r.contains("Basic"));
		} finally {
			valve.setBasicAuth(true);
		}
	}

	@Test
	public void basicRegistersTheDirectoryUserWithItsGroupsAsRoles() throws Exception {
		String r = get("/page", basic("alice:Alice123"), false);
		assertTrue(r, r.startsWith("HTTP/1.1 200"));
		assertTrue(r, r.contains("remoteUser=alice\r\nauthType=BASIC\r\nisUserInRole(Developers)=true\r\n"));
		assertTrue(r, r.contains("listener called for=alice"));
	}

	@Test
	public void wrongPasswordIsChallengedThreeTimesThenGoesToTheErrorPage() throws Exception {
		for (String errorPage : new String[] { "/error.html", null }) {
			context.getLoginConfig().setErrorPage(errorPage);
			session = "";
			for (int i = 0; i < 3; i++) {
				String r = get("/page", basic("alice:wrong"), false);
				assertTrue(i + ": " + r, r.startsWith("HTTP/1.1 401"));
			}
			String r = get("/page", basic("alice:wrong"), false);
			if (errorPage != null) assertTrue(r, r.startsWith("HTTP/1.1 302") && r.contains(":" + port + "/valve/error.html\r\n"));
			// without one the IOException ends the request: the connector sends an empty response
			else assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\n") && !r.contains("Content-Type"));
		}
	}

	@Test
	public void negotiateIsHandedToTheFilterWhichRedirectsToTheDocumentServer() throws Exception {
		String r = get("/page", "Negotiate " + Base64.getEncoder().encodeToString(new byte[] { 0x60, 0x03, 0x06, 0x01, 0x00 }), false);
		assertTrue(r, r.startsWith("HTTP/1.1 302"));
		assertTrue(r, r.contains("/omnidocs/ExtendSession.jsp?CabinetName=ExampleCabinet&UserDbId="));
	}

	@Test
	public void noCheckSkipsAuthenticationAndEndsTheRequest() throws Exception {
		String r = get("/page?spnego.auth.nocheck=true", null, false);
		assertTrue(r, r.startsWith("HTTP/1.1 200") && !r.contains("WWW-Authenticate") && !r.contains("remoteUser"));
	}

	@Test
	public void onlySingleSignOnKeepsTheUserSinceCachingStaysOff() throws Exception {
		get("/page", basic("alice:Alice123"), false);
		assertTrue(sso, sso.startsWith("JSESSIONIDSSO="));
		String r = get("/page", null, false);
		assertTrue(r, r.startsWith("HTTP/1.1 401"));
		r = get("/page", null, true);
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("remoteUser=alice\r\nauthType=BASIC\r\nisUserInRole(Developers)=true"));
	}
}
