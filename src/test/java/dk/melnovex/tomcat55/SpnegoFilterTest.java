package dk.melnovex.tomcat55;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.Configuration;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.startup.Embedded;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dk.melnovex.servletfilter.SpnegoFilter;
import dk.melnovex.spnego.BasicAuthException;
import dk.melnovex.spnego.config.Config;

/**
 * SpnegoFilter in Tomcat 5.5 with a copy of the example web application, on a free port.
 */
public class SpnegoFilterTest {

	private static final String GSS_TOKEN = "Negotiate " + Base64.getEncoder().encodeToString(new byte[] { 0x60, 0x03, 0x06, 0x01, 0x00 });

	private static File webapp;
	private static Embedded tomcat;
	private static int port;
	private static String configFile = System.getProperty("dk.melnovex.spnego.config");
	private String cookie;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.security.auth.login.config", new File("../example/spnego-jaas.conf").getCanonicalPath());
		Configuration.getConfiguration().refresh();
		webapp = Files.createTempDirectory("webapp").toFile();
		for (String name : new String[] { "WEB-INF/web.xml", "ini/sso.ini", "ini/odcablist.ini", "ini/hook.ini" }) {
			new File(webapp, name).getParentFile().mkdirs();
			Files.copy(new File("../example/webapp", name).toPath(), new File(webapp, name).toPath());
		}
		autoRedirect(false);
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		tomcat = SpnegoFilterExample.start(webapp.getPath(), port);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		if (configFile == null) System.clearProperty("dk.melnovex.spnego.config");
		else System.setProperty("dk.melnovex.spnego.config", configFile);
		setConfig(null);
	}

	/** Config from the example's spnego.properties with the auto-redirect flag set as given. */
	private static void autoRedirect(boolean on) throws Exception {
		File file = File.createTempFile("spnego", ".properties");
		file.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("../example/spnego.properties").toPath()), "ISO-8859-1");
		Files.write(file.toPath(), text.replace("autoRedirectOnSpnegoFail=false", "autoRedirectOnSpnegoFail=" + on).getBytes("ISO-8859-1"));
		System.setProperty("dk.melnovex.spnego.config", file.getPath());
		setConfig(new Config());
	}

	private static void setConfig(Config config) throws Exception {
		Field instance = Config.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, config);
	}

	/** A GET in this test's session; returns the raw response. */
	private String get(String path, String authorization) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		String request = "GET " + path + " HTTP/1.0\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
			+ (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n";
		socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
		String response = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
		socket.close();
		Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=[^;]*)").matcher(response);
		if (m.find()) cookie = m.group(1);
		return response;
	}

	private static String basic(String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
	}

	@Test
	public void noCredentialsOrAnotherSchemeAreChallengedAndNotPassedOnWithoutTheFlag() throws Exception {
		String r = get("/example/page", null);
		assertTrue(r, r.startsWith("HTTP/1.1 401"));
		assertTrue(r, r.contains("WWW-Authenticate: Negotiate\r\nWWW-Authenticate: Basic\r\n"));
		assertTrue(r, r.contains("<a href=\"/example/page\">here</a>"));
		r = get("/example/page", null);
		assertTrue(r, r.startsWith("HTTP/1.1 401") && !r.contains("remoteUser"));
		cookie = null;
		r = get("/example/page", "Digest abc");
		assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("WWW-Authenticate: Negotiate") && !r.contains("remoteUser"));
	}

	@Test
	public void challengePageRedirectsOnlyWhenConfiguredWithTheUrlEscaped() throws Exception {
		assertTrue(!get("/example/x", null).contains("onload"));
		autoRedirect(true);
		try {
			cookie = null;
			String r = get("/example/x\"y'<z>&", null);
			assertTrue(r, r.contains("<body onload='document.location.href=\"/example/x\\&quot;y&#39;&lt;z&gt;&amp;\"'>"));
			assertTrue(r, r.contains("<a href=\"/example/x&quot;y&#39;&lt;z&gt;&amp;\">"));
		} finally {
			autoRedirect(false);
		}
	}

	@Test
	public void negotiateSignsInToTheCabinetOfTheDomain() throws Exception {
		String r = get("/example/page", GSS_TOKEN);
		assertTrue(r, r.startsWith("HTTP/1.1 302"));
		assertTrue(r, Pattern.compile("Location: http://[^/]*/omnidocs/ExtendSession.jsp\\?CabinetName=ExampleCabinet&UserDbId=\\d+"
			+ "&JtsIpAdd=127.0.0.1&JtsPort=3333&DataBaseType=MSSQL&Encoding=UTF-8&").matcher(r).find());
	}

	@Test
	public void negotiateRedirectsAdminUrlsAndRefusedTokens() throws Exception {
		assertTrue(get("/example/admin/page", GSS_TOKEN).contains("/omnidocs/admin/ExtendSession.jsp?CabinetName=ExampleCabinet&"));
		assertTrue(get("/example/page", "Negotiate " + Base64.getEncoder().encodeToString("no token".getBytes()))
			.contains("/omnidocs/manualLogin.jsp\r\n"));
	}

	@Test
	public void negotiateWithoutSsoIniIsChallengedAgain() throws Exception {
		File ini = new File(webapp, "ini/sso.ini");
		File moved = new File(webapp, "ini/sso.ini.moved");
		assertTrue(ini.renameTo(moved));
		try {
			String r = get("/example/page", GSS_TOKEN);
			assertTrue(r, r.startsWith("HTTP/1.1 401") && r.contains("WWW-Authenticate: Negotiate") && !r.contains("remoteUser"));
		} finally {
			moved.renameTo(ini);
		}
	}

	@Test
	public void basicSignsInAndTheSessionThenPassesStraightThrough() throws Exception {
		String r = get("/example/page", basic("alice:Alice123"));
		assertTrue(r, r.startsWith("HTTP/1.1 200"));
		assertTrue(r, r.contains("remoteUser=alice\r\nauthType=SPNEGO/Kerberos\r\nisUserInRole(Developers)=true\r\n"));
		assertTrue(r, r.contains("session authenticatedUser=alice\r\nsession roles=["));
		assertTrue(r, r.contains("listener called for=alice"));
		r = get("/example/page", null);
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("session authenticatedUser=alice"));
	}

	@Test
	public void wrongPasswordIsRefusedAlsoAfterTheThirdRetry() throws Exception {
		for (int i = 0; i < 4; i++) {
			String r = get("/example/page", basic("alice:wrong"));
			assertTrue(i + ": " + r, r.startsWith("HTTP/1.1 401") && !r.contains("remoteUser"));
		}
	}

	@Test(expected = BasicAuthException.class)
	public void aUserTheListenerRefusesIsNotPassedOn() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
			(proxy, method, args) -> method.getName().equals("getHeader") ? basic("alice:Alice123") : null);
		FilterChain chain = (req, res) -> fail("passed on");
		SpnegoFilter.basicAuth(request, null, chain, (req, principal) -> { throw new Exception("refused"); });
	}

	@Test(expected = ServletException.class)
	public void initRefusesAListenerClassItCannotLoad() throws Exception {
		FilterConfig config = (FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { FilterConfig.class, ServletContext.class },
			(proxy, method, args) -> method.getName().equals("getInitParameter")
				? (SpnegoFilter.AUTHENTICATE_LISTENER_CLASS.equals(args[0]) ? "no.such.Listener" : null)
				: method.getName().equals("getRealPath") ? webapp.getPath() : proxy);
		new SpnegoFilter().init(config);
	}
}
