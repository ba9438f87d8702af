/*
 * Runs the Tomcat 5.5 authenticator valve: the directory stand-in, and Tomcat 5.5 embedded on 127.0.0.1 with
 * the example web application (example/webapp) at /valve, behind a security constraint (role Developers),
 * a login config, a realm and SPNEGOAuthenticator55, whose properties are given as in server.xml; the host
 * has single sign-on.
 *   ./run -55 dk.melnovex.tomcat55.Valve55Example [port] [name=value ...]      (port 8081 when not given)
 *   e.g. ./run -55 dk.melnovex.tomcat55.Valve55Example 8081 basicAuth=true debug=1
 */
package dk.melnovex.tomcat55;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.util.IntrospectionUtils;

public class Valve55Example {

	/**
	 * Starts the directory stand-in and a container serving docBase at /valve on 127.0.0.1:port, with the
	 * valve's properties set from "name=value" strings the way server.xml sets them.
	 */
	public static Embedded start(String docBase, int port, String[] properties) throws Exception {
		standin.ActiveDirectory.start();
		String home = Files.createTempDirectory("tomcat55").toString();
		Embedded tomcat = new Embedded();
		tomcat.setCatalinaHome(home);
		Engine engine = tomcat.createEngine();
		engine.setDefaultHost("localhost");
		// No users of its own: the valve authenticates, the realm checks the roles of the principal it registers.
		engine.setRealm(new RealmBase() {
			protected String getName() { return "Valve55Example"; }
			protected String getPassword(String username) { return null; }
			protected Principal getPrincipal(String username) { return null; }
		});
		Host host = tomcat.createHost("localhost", home);
		host.getPipeline().addValve(new SingleSignOn());
		StandardContext context = (StandardContext) tomcat.createContext("/valve", new File(docBase).getAbsolutePath());
		SecurityCollection collection = new SecurityCollection("all");
		collection.addPattern("/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addCollection(collection);
		constraint.addAuthRole("Developers");
		context.addConstraint(constraint);
		context.addSecurityRole("Developers");
		context.setLoginConfig(new LoginConfig("SPNEGO", "localhost", null, null));
		SPNEGOAuthenticator55 valve = new SPNEGOAuthenticator55();
		for (int i = 0; i < properties.length; i++) {
			int eq = properties[i].indexOf('=');
			IntrospectionUtils.setProperty(valve, properties[i].substring(0, eq), properties[i].substring(eq + 1));
		}
		context.addValve(valve);
		host.addChild(context);
		engine.addChild(host);
		tomcat.addEngine(engine);
		tomcat.addConnector(tomcat.createConnector("127.0.0.1", port, false));
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String[] properties = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, args.length - properties.length, properties, 0, properties.length);
		start("webapp", port, properties);
		System.out.println("http://127.0.0.1:" + port + "/valve/");
		Thread.sleep(Long.MAX_VALUE);
	}
}
