/*
 * JAAS login module that authenticates over HTTP with a Kerberos SPNEGO token and imports the
 * remote server's view of the user. login fetches the URLs and SPN through a SpnegoCallback and
 * sends "Negotiate <base64 token>" to the HTTP URL. On success it deserializes the returned
 * Subject and merges its principals and credentials into the local one. commit adds a
 * SpnegoPrincipal for the client, and abort and logout remove what was added. JAAS calls
 * initialize, then login, then commit or abort, and later logout.
 */
package dk.melnovex.spnego.jaas;

import dk.melnovex.spnego.client.URLAuthClient;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class SpnegoLoginModule implements LoginModule {
	
	public final static String copyright="(c) 2004 Example Corp. All Rights Reserved.";
	
	private Log log = LogFactory.getLog(this.getClass().getName());

	protected Subject subject;
	private CallbackHandler callbackHandler;
	private Map options;
	private Map sharedState;
	protected boolean succeeded = false;
	protected boolean commitSucceeded = false; // true if login() and commit() succeeds..

	protected String clientName;
	protected String serverName;

	// what this module put into the subject, removed again on logout
	private Subject remoteSubject;
	private SpnegoPrincipal spnegoPrincipal;
	
	// Called by JAAS to initialize the login module
	public void initialize(
		Subject subject,
		CallbackHandler callbackHandler,
		Map options,
		Map sharedState) {
		log.trace("initialize()");
		// Initialize the state info passed by JAAS
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.options = options;
		this.sharedState = sharedState;
	}

	
	/**
	 * Copies the principals and credentials of the serialized
	 * remote subject into the local subject.
	 */
	protected void postLogin(String authData, byte[] authorizedSubject)
		throws Exception {
		log.trace("post_login()");

		// A null subject leaves the local Subject unchanged and remoteSubject as it was.
		if (authorizedSubject == null)
			return;

		// Load Remote Subject from Bytestream
		log.trace("post_login()");
		// The filter allows only the listed Subject, set and principal classes and rejects
		// everything else through !*, so readObject throws InvalidClassException on any other
		// class in the stream.
		ObjectInputStream ois =
			new ObjectInputStream(new ByteArrayInputStream(authorizedSubject));
		// only a Subject with Kerberos or SPNEGO principals is read
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
			"javax.security.auth.Subject;javax.security.auth.Subject$SecureSet;"
			+ "java.util.Collections$SynchronizedSet;java.util.Collections$SynchronizedCollection;"
			+ "java.util.LinkedList;javax.security.auth.kerberos.KerberosPrincipal;"
			+ "dk.melnovex.spnego.jaas.SpnegoPrincipal;!*"));
		// Stored before merging so that logout can later remove these entries again.
		remoteSubject = (Subject) ois.readObject();
		ois.close();

		log.debug("AuthenticatedSubject:" + remoteSubject);

		// Copy Objects to local Subject
		subject.getPrincipals().addAll(remoteSubject.getPrincipals());
		subject.getPublicCredentials().addAll(
			remoteSubject.getPublicCredentials());
		subject.getPrivateCredentials().addAll(
			remoteSubject.getPrivateCredentials());
	}

	// Login JAAS method
	public boolean login() throws LoginException {
		log.trace("login()");

		if (callbackHandler == null)
			throw new LoginException("No CallbackHandler");

		// A single fresh SpnegoCallback is passed. The handler must fill it, or the URLs and SPN
		// read back are null.
		Callback[] callbacks = new Callback[1];
		callbacks[0] = new SpnegoCallback();
			
		try {
			callbackHandler.handle(callbacks);
			String httpAuthUrl = ((SpnegoCallback)callbacks[0]).getHttpAuthUrl();
			String jndiAuthUrl = ((SpnegoCallback)callbacks[0]).getJndiAuthUrl();
			String spn = ((SpnegoCallback)callbacks[0]).getSpn();

			SpnegoClientCredentials credentials = new SpnegoClientCredentials();
			
			// Failures from token acquisition or the HTTP exchange are logged here and end in the
			// FailedLoginException below. The outer catches see only errors from the handler.
			try {
				URLAuthClient urlAuthClient = new URLAuthClient();
				
				// Use HTTP header for key negotiation...
				urlAuthClient.authenticate(
					httpAuthUrl, 
					"Negotiate " +
					new String(Base64.encode(
						credentials.getSpnegoToken(spn))));
						
				if (urlAuthClient.isAuthenticated()) {
					
					this.clientName = credentials.getClient();
					this.serverName = credentials.getServer();
					
					log.debug("is authenticated using SPNEGO/Kerberos");
	
					// Post Authorization
					try {
						this.postLogin(jndiAuthUrl, urlAuthClient.authenticatedSubject());
						log.debug("is logged on to remote server using Subject");
							
							
						
					} catch (Exception e) {
						log.error("an error occurred during logon to remote server", e);

						// Undoes any principals and credentials already merged from the remote
						// Subject, then reports failure by returning false instead of throwing.
						logout(); // clean up if failed before
						succeeded = false;
						return false;
					}

					succeeded = true;
					return true;
				}
			} catch (Exception e) {
				log.error("could not authenticate using SPNEGO/Kerberos", e);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new LoginException(ioe.toString());
		} catch (UnsupportedCallbackException uce) {
			uce.printStackTrace();
			throw new LoginException(uce.toString());
		}
		// Reached when the server did not authenticate the token or an exception was logged above.
		// The names are cleared so no stale values remain.
		succeeded = false;
		clientName = null;
		serverName = null;
		throw new FailedLoginException("Login failed, check log");
	}

	public boolean commit() throws LoginException {
		log.trace("commit()");

		if (succeeded == false) {
			return false;
		} else {
			// Established Principals
			spnegoPrincipal = new SpnegoPrincipal(clientName);
			subject.getPrincipals().add(spnegoPrincipal);
			clientName = null;
			serverName = null;
			
			commitSucceeded = true;
		}

		return true;
	}

	public boolean abort() throws LoginException {
		log.trace("abort()");

		// Returns false when login failed, since this module then has nothing to undo. Otherwise
		// logout removes what login and commit added.
		if (succeeded == false) {
			return false;
		} else if (succeeded == true && commitSucceeded == false) {
			// Login attempted but failed
			logout();
			succeeded = false;
			clientName = null;
			serverName = null;
			
		} else {
			// Overall authentication aborted so we must logout
			logout();
		}
		
		return true;
	}

	public boolean logout() throws LoginException {
		log.trace("logout()");

		// Removes only what this module recorded, then resets succeeded and the names so the
		// module can log in again.
		if (spnegoPrincipal != null)
			subject.getPrincipals().remove(spnegoPrincipal);
		if (remoteSubject != null) {
			subject.getPrincipals().removeAll(remoteSubject.getPrincipals());
			subject.getPrivateCredentials().removeAll(remoteSubject.getPrivateCredentials());
			subject.getPublicCredentials().removeAll(remoteSubject.getPublicCredentials());
		}
		spnegoPrincipal = null;
		remoteSubject = null;
		succeeded = false;
		clientName = null;
		serverName = null;
		
		return true;
	}
}
