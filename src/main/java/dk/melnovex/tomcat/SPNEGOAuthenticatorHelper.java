package dk.melnovex.tomcat;

import dk.melnovex.servletfilter.SpnegoFilter;
import dk.melnovex.servletfilter.SpnegoPrincipal;
import dk.melnovex.spnego.BasicAuthException;
import dk.melnovex.spnego.NegotiateAuthException;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.realm.GenericPrincipal;

/**
 * This class is an helper class for the SPNEGO authenticators, shared by the 
 * Tomcat 5 and Tomcat 5.5 variants.
 *
 */
public class SPNEGOAuthenticatorHelper {
	public static final String copyright = "(c) 2004,2005 Example Software Ltd. All Rights Reserved.";
	private static final String info = SPNEGOAuthenticatorHelper.class.getName() + " $Revision: 1.3 $";
	
	static private Log LOG = LogFactory.getLog(SPNEGOAuthenticatorHelper.class.getName());
	
	/**
	 * Picks a mechanism from the Authorization header. Returns true when Negotiate or Basic yields
	 * a principal, which is also written into auth, or when nullAuth returns true. A
	 * ServletException redirects to the login config's error page, or becomes an IOException if no
	 * error page is set.
	 */
	public static boolean authenticate(
			TomcatAuthenticator auth, Context context, HttpServletRequest req, HttpServletResponse res,
			LoginConfig config) throws IOException {

		//skip authentication when explicitly requested
		String noCheck = req.getParameter("spnego.auth.nocheck");
		// Only the exact value "true" skips; any other value, or no parameter, goes on.
		if ("true".equals(noCheck)) return false;
		
		SpnegoPrincipal spnegoPrincipal = null;

		// Runs before any branch, so it also happens when a challenge or redirect follows.
		SpnegoFilter.saveOriginalUrl(req, res);
		
		String authHeader = req.getHeader("Authorization");

		try {
			if (authHeader == null) {				
				// 1) If the HTTP Req does not contain an Authorization field
				
				return SpnegoFilter.nullAuth(req, res, null, null, auth.alternateAuthUrl, auth.basicAuth);
			}			

			// Matched case-insensitively anywhere in the header. Negotiate is tested before Basic,
			// so a header containing both words takes this branch.
			if (authHeader.toLowerCase().indexOf("Negotiate".toLowerCase()) != -1) {
				//2) If the HTTP Req contain an Authorization field with "Negotiate" 
				//   perform kerberos authentication.
				try {
					spnegoPrincipal = (SpnegoPrincipal) SpnegoFilter.negotiateAuth(req, res, null, auth.authListener);
				} catch (NegotiateAuthException e) {
					LOG.error("Could no authenticate using SPNEGO/Kerberos", e);
				}

				if (spnegoPrincipal != null) {					
					// A Kerberos login has no password, so an empty string is stored for register.
					auth.password = "";
					auth.principal = new GenericPrincipal(
							null,
							spnegoPrincipal.getName(), 
							"", 
							spnegoPrincipal.getRoles());
					auth.uid = spnegoPrincipal.getName();
					auth.method = "SPNEGO/GSSAPI";
				} else {
					// error URL for redirection 
					if (config.getErrorPage() != null) {
						res.sendRedirect(req.getContextPath() + config.getErrorPage());
					}
				}
				if(spnegoPrincipal != null) {
					return true;
				} else {					
					return false;
				}
			} else if (authHeader.toLowerCase().indexOf("Basic".toLowerCase()) != -1) {
				//3) If the HTTP Req contain an Authorization field with "Basic" 
				//   Check retry count and perform basic authentication.
				try {
					spnegoPrincipal = SpnegoFilter.basicAuth(req, res, null, auth.authListener);
				} catch (BasicAuthException e) {
						// The retry count is kept in the session as a decimal string. Each Basic
						// failure increments it.
						String countStr = (String)req.getSession().getAttribute("dk.melnovex.spnego.basic.auth.retry.count");
						int count = 0;
						if (countStr != null) {
							count = Integer.parseInt(countStr);
						}			     					 					
						// For example, a stored "3" becomes 4, which is over 3, so the fourth
						// failure throws to the outer catch.
						if (++count > 3) {	  
							if(LOG.isDebugEnabled()) {
								LOG.debug("Too many login retries using BASIC auth, forwarding request...");									
							}
							throw new ServletException("Too many login retries using BASIC auth");
						} else {
							req.getSession().setAttribute("dk.melnovex.spnego.basic.auth.retry.count", Integer.toString(count));
							//User had not been authenticated in. Prompt the user to enter username and password      					
							SpnegoFilter.nullAuth(req, res, null, null, null, auth.basicAuth);
							return false;
						}
				}					
				//we set the tomcat request principal also
				if (spnegoPrincipal != null) {
					auth.password = "";
					auth.principal = new GenericPrincipal(
							null,
							spnegoPrincipal.getName(), 
							"", 
							spnegoPrincipal.getRoles());
					auth.uid = spnegoPrincipal.getName();
					auth.method = "BASIC";
				} else {
					// error URL for redirection 
					if (config.getErrorPage() != null) {
						res.sendRedirect(req.getContextPath() + config.getErrorPage());
					}
				}
				if(spnegoPrincipal != null) {
					return true;
				} else {
					return false;
				}
			} else {				
				// 4) No known authentication mechanism in the header. 
				// Do nothing and pass the request on.				
				if(LOG.isDebugEnabled()) {
					LOG.debug("Not authentication mechanism, forwarding request...");
				}
				return false;
			}
		} catch (ServletException e) {
			res.reset();
			if (config.getErrorPage() != null) {
				res.sendRedirect(req.getContextPath() + config.getErrorPage());	
			} else {
				LOG.error("could not authenticate, see nested exception", e);
				// The method may only throw IOException, so the ServletException is wrapped in
				// one.
				throw new IOException("could not authenticate, see nested exception: " + e.toString());
			}
			return false;
		}
	}
	
	
}
