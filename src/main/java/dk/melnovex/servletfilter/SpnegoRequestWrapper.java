package dk.melnovex.servletfilter;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A HttpServletRequestWrapper that exposes a SpnegoPrincipal as the user
 * principal and answers role checks from its roles.
 */


public class SpnegoRequestWrapper extends HttpServletRequestWrapper {
    public static  final String COPYRIGHT= "(c) 2004 Sample Software Ltd. All Rights Reserved.";
	
	private SpnegoPrincipal principal;

	private List roles = null;

	/**
	 * The principal must be a SpnegoPrincipal or this throws ClassCastException. Its roles are
	 * read once, here.
	 */
	public SpnegoRequestWrapper(HttpServletRequest request, Principal principal) {
		super(request);
		this.principal = (SpnegoPrincipal) principal;
		roles = ((SpnegoPrincipal) principal).getRoles();
	}

	public String getRemoteUser() {
		return principal.getName();
	}

	/**
	 * Override the default behaviour. Return our principal
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequestWrapper#getUserPrincipal()
	 */
	public Principal getUserPrincipal() {
		return principal;
	}

	public String getAuthType() {
		// Fixed value, whatever the container reports.
		return "SPNEGO/Kerberos";
	}

	/**
	 * Override the default behaviour. Checks the principal's roles, falling
	 * back to the wrapped request if it has none.
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequestWrapper#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String role) {
		// Null roles defer to the container, but an empty list denies every role with no fallback.
		if (roles != null) {
			return roles.contains(role);
		}
		return super.isUserInRole(role);
	}
}
