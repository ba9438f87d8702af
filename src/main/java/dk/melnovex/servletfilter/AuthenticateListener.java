package dk.melnovex.servletfilter;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Callback that receives the unwrapped request and the principal once authentication has
 * succeeded.
 */
public interface AuthenticateListener {
	
	/**
	 * Is called after the client has been authenticated.
	 * 
	 * @param request, the raw HttpServletRequest.
	 * @param authenticatedPrincipal the authenticated principal.
	 * @throws Exception
	 */
    public void authenticate(HttpServletRequest request, Principal authenticatedPrincipal) throws Exception;
    
}
