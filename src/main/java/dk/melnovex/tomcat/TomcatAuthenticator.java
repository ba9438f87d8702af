/*
 * Per-call carrier: the authenticator copies its settings into the lower four fields, and the
 * helper fills the upper four on success.
 */
package dk.melnovex.tomcat;

import dk.melnovex.servletfilter.AuthenticateListener;

import java.security.Principal;

public class TomcatAuthenticator {
	public Principal principal;
	public String uid;
	public String password;
	public String method;
	
	public int debug=0;
	public String alternateAuthUrl = null;
	public AuthenticateListener authListener = null;
	public boolean basicAuth = false;
	
	public String toString() {
		return String.valueOf(principal);
	}
		
}
