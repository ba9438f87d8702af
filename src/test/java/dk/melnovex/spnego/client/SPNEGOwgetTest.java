package dk.melnovex.spnego.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import dk.melnovex.spnego.asn1.Spnego;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs SPNEGOwget as its own program (it exits), against a server challenging with Negotiate. */
public class SPNEGOwgetTest {
	static HttpServer server;
	static int requests;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests++;
			int status = 401;
			String auth = "Negotiate";
			if (ex.getRequestURI().getPath().equals("/page")) {
				status = 200;
				auth += " " + Base64.getEncoder().encodeToString(Spnego.newSpnegoNegTokenTarg(null, true).getEncodedNegTokenTarg());
			}
			ex.getResponseHeaders().add("WWW-Authenticate", auth);
			ex.sendResponseHeaders(status, 11);
			ex.getResponseBody().write("<p>page</p>".getBytes());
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

	/** Runs the tool in dir; returns "rc=N" and its merged output. */
	static String run(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SPNEGOwget.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return "rc=" + p.waitFor() + "\n" + out;
	}

	@Test
	public void challengedThenTokenStepStopsAtLicence() throws Exception {
		requests = 0;
		String out = run(new File("."), "-url", url("/"), "-realm", "LOCALHOST", "-userid", "alice:Alice123");
		assertTrue(out, out.startsWith("rc=0") && out.contains("http response: 401"));
		assertTrue(out, out.contains("RuntimeException") && out.contains("spnego_LicenseManager"));
		assertEquals(1, requests); // the token request is never sent
	}

	@Test
	public void printsThePageAndReadsTheReply() throws Exception {
		String out = run(new File("."), "-v", "-url", url("/page"), "-realm", "LOCALHOST", "-userid", "alice:Alice123");
		assertTrue(out, out.contains("<p>page</p>") && out.contains("http response: 200"));
		assertTrue(out, out.contains("negTokenTarg.isAcceptComplete=true"));
	}

	@Test
	public void settingsFileAndUseridsFile() throws Exception {
		File dir = Files.createTempDirectory("wget").toFile();
		Files.write(new File(dir, "spnegowget.properties").toPath(), ("realm=LOCALHOST\nurl=" + url("/") + "\n").getBytes());
		Files.write(new File(dir, "ids").toPath(), "alice=Alice123\nbob=Bob12345\n".getBytes());
		requests = 0;
		String out = run(dir, "-np", "-userids", "ids");
		assertTrue(out, out.startsWith("rc=0"));
		assertEquals(2, requests);
	}

	@Test
	public void usageWithoutRealmOrUserid() throws Exception {
		String out = run(new File("."), "-url", url("/"), "-userid", "alice:Alice123");
		assertTrue(out, out.startsWith("rc=1") && out.contains("REALM not specified") && out.contains("USAGE:"));
		out = run(new File("."), "-url", url("/"), "-realm", "LOCALHOST");
		assertTrue(out, out.startsWith("rc=1") && out.contains("No userid/password specified"));
		assertTrue(run(new File("."), "-bogus").startsWith("rc=1"));
	}
}
