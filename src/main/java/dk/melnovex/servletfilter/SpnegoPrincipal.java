package dk.melnovex.servletfilter;

import dk.melnovex.spnego.PacMap;
import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.config.Config;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.ietf.jgss.GSSCredential;

/**
 * Holds an authenticated Principal in the web container. 
 * Adds role extraction to the authenticated Principal. 
 */

public class SpnegoPrincipal implements Principal {

	/**
	 * Session attribute names written by saveProperties. OBJECTSIDS is also the key read from the
	 * PAC logon info.
	 */
	public final static String ROLES="roles";
	public final static String SERVICEPRINCIPALNAME="servicePrincipalName";
	public final static String OBJECTSIDS="objectSids";
	public final static String AUTHENTICATEDUSER="authenticatedUser";
	
	
	private String authenticatedUser = null;
	private String server = null;
	private GSSCredential delegatedCredential = null;
	private Properties pacLogonInfo = null;
	private List roles = null;
	
	/**
	 * Roles are resolved only when PAC logon info exists. Otherwise roles stays null, and
	 * SpnegoRequestWrapper falls back to the container's role check.
	 */
	public SpnegoPrincipal(SpnegoContext ctx) throws Exception {
		authenticatedUser = ctx.getAuthenticatedUser();
		// probe for logon info.
		pacLogonInfo = ctx.getPacLogonInfo(Config.getInstance()
				.getSPNFromJaasConfig(), null);
		// probe for server.
		server = ctx.getServer();
		// and delegated credentials.
		if (ctx.getCredDelegState())
			delegatedCredential = ctx.getDelegCred();
		if ( getPacLogonInfo()!=null) {
			roles=PacMap.getInstance().getRoleNames(getPacLogonInfo());
		}	
	}

	/**
	 * Creates a Principal without Pac logon info.
	 * 
	 * @param authenticatedUser
	 * @param roles
	 */
	public SpnegoPrincipal(String authenticatedUser, List roles) {
		// Server, PAC info and delegated credential stay null for this form.
		this.authenticatedUser = authenticatedUser;
		this.roles = roles;
	}

	public String getName() {
		return authenticatedUser;
	}

	public Properties getPacLogonInfo() {
		return pacLogonInfo;
	}

	public String getServer() {
		return server;
	}

	public GSSCredential getDelegated() {
		return delegatedCredential;
	}


	public List getRoles() {
		return roles;
	}
	
	/**
	 * Returns the objectSids from the PAC logon info, or null if there is no logon info
	 */
	public List getObjectSids() {
		if ( getPacLogonInfo()!=null){
			// Throws ClassCastException if the stored value is not a List.
			return (List) getPacLogonInfo().get(OBJECTSIDS);
		}
		return null;
	}

	public String toString() {
		// Prints as "class dk.melnovex.servletfilter.SpnegoPrincipal[name]".
		return getClass() + "[" + getName() + "]";
	}

	public void saveProperties(HttpServletRequest request) {
		// getSession() creates a session if none exists. A null value removes that attribute.
		request.getSession().setAttribute(AUTHENTICATEDUSER, getName());
		request.getSession().setAttribute(SERVICEPRINCIPALNAME, getServer());
		request.getSession().setAttribute(ROLES, getRoles());

		Hashtable props = getPacLogonInfo();
		if ( props == null ) return;
		Enumeration keys = props.keys();

		// Each PAC property becomes its own session attribute. These are written after the fixed
		// ones, so a PAC key named "roles" would overwrite the roles.
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object value = props.get(key);
			request.getSession().setAttribute(key, value);
		}

	}

}
