/*
 * Plugs SPNEGO/Kerberos and Basic login into a Catalina authenticator valve that uses the
 * HttpRequest/HttpResponse API. authenticate first accepts a request that already has a principal,
 * then tries SSO reauthentication, and only then copies this valve's settings into a fresh
 * TomcatAuthenticator and hands it to SPNEGOAuthenticatorHelper.authenticate. When the helper
 * succeeds and has filled in a principal, the valve registers it. Principal caching is forced off
 * in both the constructor and setCache.
 */
package dk.melnovex.tomcat;

import dk.melnovex.servletfilter.AuthenticateListener;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.HttpRequest;
import org.apache.catalina.HttpResponse;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.deploy.LoginConfig;

public class SPNEGOAuthenticator extends AuthenticatorBase {
	public static final String copyright = "(c) 2004,2005 Example Software Ltd. All Rights Reserved.";
	private static final String info = SPNEGOAuthenticator.class.getName() + " $Revision: 1.2 $";
	private Log LOG = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * Not read here beyond being copied into each TomcatAuthenticator.
	 */
	private int debug=0;

	/*
	 * the alternate authentication URL
	 */
	private String alternateAuthUrl = null;

	/*
	 * basic auth flag passed on to the SPNEGO filter
	 */
	private boolean basicAuth = false;

	/*
	 * the AuthenticateListener passed on to the SPNEGO filter; may be setup using
	 * the property authListenerClass
	 */
	private AuthenticateListener authListener = null;
	private String authListenerClass = null;
	
	/**
	 * Return the name and version description of this authenticator.
	 */
	public String getInfo() {
		return info;
	}
	
	static {
		// Runs once when the class is loaded, not once per instance.
		System.out.println("Tomcat SPNEGO Authenticator $Revision: 1.2 $");
		System.out.println("(c) 2004,2005 Example Software Ltd. All Rights Reserved.");
	}
	
	public SPNEGOAuthenticator() {
		//do not cache authenticated principals in the session
		super.cache = false;
	}

	protected boolean authenticate(HttpRequest req, HttpResponse res, LoginConfig config) throws IOException {
		//check if the request already is authenticated 
		Principal principal = ((HttpServletRequest) req.getRequest()).getUserPrincipal();
	    // The SSO id is read before the principal check so that an already authenticated request
	    // can still be associated with the SSO session.
	    String ssoId = (String) req.getNote("org.apache.catalina.request.SSOID");		
		if (principal != null) {			
			if(LOG.isDebugEnabled()) {
				LOG.debug("Already authenticated '" + principal.getName() +"'");
			}
		    if (ssoId != null)
		    	associate(ssoId, getSession(req, true));			
			return true;
		}
		
		if (ssoId != null) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("SSO Id " + ssoId + " set; attempting " +
                    		"reauthentication");
			}
			// Try to reauthenticate using data cached by SSO.
		    if (reauthenticateFromSSO(ssoId, req))
		        return true;
		}
		
		// A new object per call, because the helper writes principal, uid, password and method
		// into it; sharing one would mix concurrent requests.
		TomcatAuthenticator auth = new TomcatAuthenticator();
		auth.debug = debug;
		auth.alternateAuthUrl = alternateAuthUrl;
		auth.authListener = authListener;
		auth.basicAuth = basicAuth;
		boolean rc = SPNEGOAuthenticatorHelper.authenticate(
				auth,
				context,
				(HttpServletRequest) req.getRequest(),
				(HttpServletResponse) res.getResponse(), 
				config);
		// rc can be true with no principal, for example when the request has no Authorization
		// header and nullAuth returns true; such a request passes through without being
		// registered.
		if(rc && auth.principal != null) {
			LOG.debug(auth.toString());
			//register this one..
			getSession(req, true);
			register(req, res, auth.principal, auth.method, auth.uid, auth.password);
		}
		
		return rc;
	}
	
	/**
	 * Ignores the argument and always passes false, so a configured cache attribute cannot undo
	 * the constructor's setting.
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
	 * Instantiates the named class through its no-arg constructor; any failure, including a null
	 * name or a class that is not an AuthenticateListener, is only logged, leaving authListener
	 * unchanged while authListenerClass already holds the new name.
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
