/*
 * The page of the servlet filter example (example/webapp): shows what SpnegoFilter hands on.
 */
package dk.melnovex.tomcat55;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExampleServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		ServletOutputStream out = response.getOutputStream();
		out.println("remoteUser=" + request.getRemoteUser());
		out.println("authType=" + request.getAuthType());
		out.println("isUserInRole(Developers)=" + request.isUserInRole("Developers"));
		out.println("session authenticatedUser=" + request.getSession().getAttribute("authenticatedUser"));
		out.println("session roles=" + request.getSession().getAttribute("roles"));
		out.println("listener called for=" + request.getAttribute(ExampleListener.CALLED));
	}
}
