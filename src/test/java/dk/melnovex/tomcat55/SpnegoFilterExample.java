/*
 * Runs the servlet filter example: the directory stand-in, and Tomcat 5.5 embedded on 127.0.0.1 with the
 * example web application (example/webapp, at /example), whose WEB-INF/web.xml maps SpnegoFilter.
 *   ./run -55 dk.melnovex.tomcat55.SpnegoFilterExample [port]      (port 8080 when not given)
 */
package dk.melnovex.tomcat55;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;

public class SpnegoFilterExample {

	/**
	 * Starts the directory stand-in and a container serving docBase at /example on 127.0.0.1:port; its
	 * work files go to a temporary folder.
	 */
	public static Embedded start(String docBase, int port) throws Exception {
		standin.ActiveDirectory.start();
		String home = Files.createTempDirectory("tomcat55").toString();
		Embedded tomcat = new Embedded();
		tomcat.setCatalinaHome(home);
		Engine engine = tomcat.createEngine();
		engine.setDefaultHost("localhost");
		Host host = tomcat.createHost("localhost", home);
		host.addChild(tomcat.createContext("/example", new File(docBase).getAbsolutePath()));
		engine.addChild(host);
		tomcat.addEngine(engine);
		tomcat.addConnector(tomcat.createConnector("127.0.0.1", port, false));
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start("webapp", port);
		System.out.println("http://127.0.0.1:" + port + "/example/");
		Thread.sleep(Long.MAX_VALUE);
	}
}
