/*
 * The authenticate listener of the servlet filter example (example/webapp): shows that it was called.
 */
package dk.melnovex.tomcat55;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import dk.melnovex.servletfilter.AuthenticateListener;

public class ExampleListener implements AuthenticateListener {

	public static final String CALLED = "ExampleListener";

	public void authenticate(HttpServletRequest request, Principal authenticatedPrincipal) {
		System.out.println("ExampleListener called for " + authenticatedPrincipal.getName());
		request.setAttribute(CALLED, authenticatedPrincipal.getName());
	}
}
