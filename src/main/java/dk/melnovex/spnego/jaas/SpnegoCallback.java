/*
 * JAAS callback that carries the HTTP authentication URL, the JNDI URL and the service principal
 * name from a CallbackHandler back to the login module. Each field starts null and stays null
 * unless its setter is called.
 */
package dk.melnovex.spnego.jaas;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

public class SpnegoCallback implements Callback, Serializable {

	public final static String copyright="(c) 2004 Example Corp. All Rights Reserved.";
	
	private String httpAuthUrl = null;
	private String jndiAuthUrl = null;
	private String spn = null;
	
	
	
	public SpnegoCallback() {
		super();
	}

	public String getSpn() {
		return spn;
	}
	
	
	public void setSpn(String spn) {
		this.spn = spn;
	}

	public String getHttpAuthUrl() {
		return httpAuthUrl;
	}

	public String getJndiAuthUrl() {
		return jndiAuthUrl;
	}

	public void setHttpAuthUrl(String string) {
		httpAuthUrl = string;
	}

	public void setJndiAuthUrl(String string) {
		jndiAuthUrl = string;
	}

}
