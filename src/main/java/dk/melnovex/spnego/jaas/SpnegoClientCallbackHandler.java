/*
 * Callback handler that answers each SpnegoCallback with the URLs and service principal name given
 * at construction.
 */
package dk.melnovex.spnego.jaas;

import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SpnegoClientCallbackHandler implements CallbackHandler {
	
	public final static String copyright="(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(this.getClass().getName());

	private String spn = null;
	
	private String httpAuthUrl = null;

	private String jndiAuthUrl = null;
	
	public SpnegoClientCallbackHandler(String httpAuthUrl, String jndiAuthUrl, String spn) {
		this.spn = spn;
		this.httpAuthUrl = httpAuthUrl;
		this.jndiAuthUrl = jndiAuthUrl;
	}
	
	/**
	 * Leaves jndiAuthUrl null, so callbacks filled by this handler report a null JNDI URL.
	 */
	public SpnegoClientCallbackHandler(String httpAuthUrl, String spn) {
		this.spn = spn;
		this.httpAuthUrl = httpAuthUrl;
	}
	
	public void handle(Callback[] callbacks)
		throws IOException, UnsupportedCallbackException
	{
		log.trace("handle()");

		// Prints the callback count to standard output on every call, in addition to the trace
		// log.
		System.out.println(callbacks.length);
		
		for (int i = 0; i < callbacks.length; i++) {
			
			// Callbacks of other types are skipped without an UnsupportedCallbackException, so the
			// caller gets no signal that they went unanswered.
			if (callbacks[i] instanceof SpnegoCallback) {
				
				SpnegoCallback spnegoCallback = (SpnegoCallback) callbacks[i];
				spnegoCallback.setHttpAuthUrl(httpAuthUrl);
				spnegoCallback.setJndiAuthUrl(jndiAuthUrl);
				spnegoCallback.setSpn(spn);
			}
		}
	}
}
