/*
 * Runs the same SPNEGO/Basic login flow as the Tomcat 5 variant, written against Tomcat 5.5's
 * connector Request and Response. authenticate accepts an existing principal, then tries SSO
 * reauthentication, then copies the configured settings into a per-call TomcatAuthenticator. It
 * delegates to SPNEGOAuthenticatorHelper.authenticate, passing the servlet request and response
 * that the connector objects wrap. A returned principal is registered after a session has been
 * created, and principal caching is forced off.
 */
package dk.melnovex.tomcat55;

import dk.melnovex.servletfilter.AuthenticateListener;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.tomcat.SPNEGOAuthenticatorHelper;
import dk.melnovex.tomcat.TomcatAuthenticator;

import java.io.IOException;
import java.security.Principal;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;

public class SPNEGOAuthenticator55 extends AuthenticatorBase {
	public static final String copyright = "(c) 2004,2005 Example Software Ltd. All Rights Reserved.";
	private static final String info = SPNEGOAuthenticator55.class.getName() + " $Revision: 1.2 $";
	private Log LOG = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * Not read here beyond being copied into each TomcatAuthenticator.
	 */
	private int debug=0;

	/*
	 * basic auth flag passed on to the SPNEGO filter
	 */
	private boolean basicAuth = false;

	/*
	 * the alternate authentication URL
	 */
	private String alternateAuthUrl = null;

	/*
	 * the AuthenticateListener passed on to the SPNEGO filter; may be setup using
	 * the property authListenerClass
	 */
	private AuthenticateListener authListener = null;
	
	/*
	 * name of class configured as authListener
	 */
	private String authListenerClass = null;
	
	/**
	 * Return the name and version description of this authenticator.
	 */
	public String getInfo() {
		return info;
	}
	
	static {
		System.out.println("SPNEGO/Kerberos Authenticator for Tomcat 5.5 $Revision: 1.2 $");
		System.out.println("(c) 2004,2005 Example Software Ltd. All Rights Reserved.");
	}
	
	public SPNEGOAuthenticator55() {
		//do not cache authenticated principals in the session
		super.cache = false;
	}

	protected boolean authenticate(Request request, Response response, LoginConfig config) throws IOException {
		//check if the request already is authenticated 
		Principal principal = request.getUserPrincipal();
	    // Read before the principal check so that a request that is already authenticated can
	    // still be tied to its SSO session.
	    String ssoId = (String) request.getNote("org.apache.catalina.request.SSOID");		
		if (principal != null) {			
			if(LOG.isDebugEnabled()) {
				LOG.debug("Already authenticated '" + principal.getName() +"'");
			}
		    if (ssoId != null)
		    	associate(ssoId, request.getSessionInternal(true));			
			return true;
		}
		
		if (ssoId != null) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("SSO Id " + ssoId + " set; attempting " +
                    		"reauthentication");
			}
			// Try to reauthenticate using data cached by SSO.
		    if (reauthenticateFromSSO(ssoId, request))
		        return true;
		}
		
		// Created fresh on each call because the helper stores the resulting principal, uid,
		// password and method in it; one shared instance would mix concurrent requests.
		TomcatAuthenticator auth = new TomcatAuthenticator();
		auth.debug = debug;
		auth.alternateAuthUrl = alternateAuthUrl;
		auth.authListener = authListener;
		auth.basicAuth = basicAuth;
		boolean rc = SPNEGOAuthenticatorHelper.authenticate(
				auth,
				context,
				request.getRequest(),
				response.getResponse(), 
				config);
		// Once rc is true both branches return true, so the final return is reached only when rc
		// is false and therefore returns false.
		if(rc && auth.principal != null) {
			LOG.debug(auth.toString());
			//register this one..
			request.getSessionInternal(true);
			register(request, response, auth.principal, auth.method, auth.uid, auth.password);
			return true;
		} else if(rc && auth.principal == null) {
			LOG.debug("Forward the request to the next valve in chain...");
			return true;
		}
				
		return rc;
		
	}	
		
	/**
	 * Ignores the argument and always passes false, so a configured cache attribute cannot
	 * re-enable caching switched off in the constructor.
	 */
	public void setCache(boolean cache) {
		super.setCache(false);
	}
	
	public int getDebug() {
		return debug;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	public void start() throws LifecycleException {
		super.start();
	}	
	
	public void stop() throws LifecycleException {
		super.stop();
	}	

	public String getAlternateAuthUrl() {
		return alternateAuthUrl;
	}

	public void setAlternateAuthUrl(String alternateAuthUrl) {
		this.alternateAuthUrl = alternateAuthUrl;
	}

	public String getAuthListenerClass() {
		return authListenerClass;
	}

	/**
	 * Loads the class by name and calls its no-arg constructor; any failure, including a null name
	 * or a wrong type, is only logged and leaves the previous authListener in place, although
	 * authListenerClass is already updated.
	 */
	public void setAuthListenerClass(String authListenerClass) {
		this.authListenerClass = authListenerClass;
		try {
			this.authListener = (AuthenticateListener) Class.forName(authListenerClass).newInstance();
		} catch(Throwable t) {
			LOG.error("could not set authenticate listener class, see nested exception for details", t);
		}
	}

	public boolean isBasicAuth() {
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}	
}
