/*
 * Runs the Tomcat 5.0 authenticator valve: the directory stand-in, and Tomcat 5.0 embedded on 127.0.0.1 with
 * a web application at /valve (the example's ini files, SpnegoFilter declared as in example/webapp, and a
 * page showing the principal) behind a security constraint (role Developers), a login config, a realm and
 * SPNEGOAuthenticator, whose properties are given as in server.xml; the host has single sign-on.
 *   ./run dk.melnovex.tomcat.Valve50Example [port] [name=value ...]      (port 8082 when not given)
 *   e.g. ./run dk.melnovex.tomcat.Valve50Example 8082 basicAuth=true authListenerClass=dk.melnovex.tomcat.Valve50Example\$Listener
 */
package dk.melnovex.tomcat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Principal;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.util.IntrospectionUtils;

import dk.melnovex.servletfilter.AuthenticateListener;
import dk.melnovex.servletfilter.SpnegoFilter;

public class Valve50Example {

	/** The page: the principal and whether it has the role. */
	public static class Page extends HttpServlet {
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/plain");
			response.getWriter().print("remoteUser=" + request.getRemoteUser() + "\r\nauthType=" + request.getAuthType()
				+ "\r\nisUserInRole(Developers)=" + request.isUserInRole("Developers") + "\r\nlistener called for=" + request.getAttribute("listener"));
		}
	}

	/** An authenticate listener that shows that it was called. */
	public static class Listener implements AuthenticateListener {
		public void authenticate(HttpServletRequest request, Principal principal) {
			request.setAttribute("listener", principal.getName());
		}
	}

	/**
	 * Starts the directory stand-in and a container on 127.0.0.1:port, with the valve's properties set from
	 * "name=value" strings the way server.xml sets them; the web application's files go to a temporary folder,
	 * with the ini files of the example web application in the folder example.
	 */
	public static Embedded start(String example, int port, String[] properties) throws Exception {
		standin.ActiveDirectory.start();
		String home = Files.createTempDirectory("tomcat50").toString();
		File ini = new File(home, "valve/ini");
		ini.mkdirs();
		for (String name : new String[] { "sso.ini", "odcablist.ini", "hook.ini" }) {
			Files.copy(new File(example, "ini/" + name).toPath(), new File(ini, name).toPath());
		}
		Embedded tomcat = new Embedded();
		tomcat.setCatalinaHome(home);
		Engine engine = tomcat.createEngine();
		engine.setDefaultHost("localhost");
		// No users of its own: the valve authenticates, the realm checks the roles of the principal it registers.
		engine.setRealm(new RealmBase() {
			protected String getName() { return "Valve50Example"; }
			protected String getPassword(String username) { return null; }
			protected Principal getPrincipal(String username) { return null; }
		});
		Host host = tomcat.createHost("localhost", home);
		((StandardHost) host).addValve(new SingleSignOn());
		StandardContext context = (StandardContext) tomcat.createContext("/valve", ini.getParent());
		FilterDef filter = new FilterDef();
		filter.setFilterName("SpnegoFilter");
		filter.setFilterClass(SpnegoFilter.class.getName());
		context.addFilterDef(filter);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("SpnegoFilter");
		filterMap.setURLPattern("/*");
		context.addFilterMap(filterMap);
		Wrapper page = context.createWrapper();
		page.setName("page");
		page.setServletClass(Page.class.getName());
		context.addChild(page);
		context.addServletMapping("/*", "page");
		SecurityCollection collection = new SecurityCollection("all");
		collection.addPattern("/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addCollection(collection);
		constraint.addAuthRole("Developers");
		context.addConstraint(constraint);
		context.addSecurityRole("Developers");
		context.setLoginConfig(new LoginConfig("SPNEGO", "localhost", null, null));
		SPNEGOAuthenticator valve = new SPNEGOAuthenticator();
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
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		String[] properties = new String[Math.max(0, args.length - 1)];
		System.arraycopy(args, args.length - properties.length, properties, 0, properties.length);
		start("webapp", port, properties);
		System.out.println("http://127.0.0.1:" + port + "/valve/");
		Thread.sleep(Long.MAX_VALUE);
	}
}
