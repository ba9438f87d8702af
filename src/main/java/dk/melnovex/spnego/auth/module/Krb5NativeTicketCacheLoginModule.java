/*
 * A JAAS login module that takes the TGT from the native Kerberos ticket cache, renews it, and
 * puts the client principal and ticket into the Subject. login stores the renewed credentials,
 * typed as IBM or standard per SpnegoContext.useIBM. commit converts them into a KerberosPrincipal
 * and KerberosTicket and adds both. abort and logout remove those from the Subject and destroy the
 * ticket. The calls follow the JAAS order: initialize, login, then commit or abort, and later
 * logout.
 */
package dk.melnovex.spnego.auth.module;

import com.ibm.security.krb5.Credentials;

import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.asn1.KerberosUtil;
import dk.melnovex.spnego.asn1.SpnegoIbmKerberos;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5NativeTicketCacheLoginModule implements LoginModule {
	
	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map             options;
	private boolean         debug                 = false;
	
	private boolean loginSucceeded                    = false;
	private boolean commitSucceeded                   = false;
	
	// kerberos credentials
	private Object credentials;
	private KerberosPrincipal principal;
	private KerberosTicket ticket;
	private KerberosKey key;
	
	private StringBuffer    buffer                = null;
	
	public Krb5NativeTicketCacheLoginModule() {
	    
		credentials       = null;
	    principal         = null;
	    ticket            = null;
	    key               = null;
	}
	
	public void initialize(Subject s, CallbackHandler h, Map sstate, Map opts ) {
        subject           = s;
        callbackHandler   = h;
        options           = opts;
        // Of the options, only "debug" is read.
        debug = "true".equalsIgnoreCase((String) opts.get("debug"));
	}
	
	public boolean login() throws LoginException {
	    try {
	        acquireTgtFromCache();

            loginSucceeded = true;
            // The buffer is cleared whether login succeeds or fails.
            clearBuffer();
            return true;
	    }
	    catch (LoginException le) {
	        loginSucceeded = false;
	        clearBuffer();
	        throw le;
	    }
	}
	
	private void acquireTgtFromCache() throws LoginException {

	    try {
	        if (debug) {
	            System.out.println("Acquire TGT from Cache");
	        }
		    if (SpnegoContext.useIBM) {
			    // The native credentials are fetched and renewed in one step; a null result from
			    // the renew step means no usable TGT.
			    credentials     = SpnegoIbmKerberos.renewTicket(SpnegoIbmKerberos.getNativeCredentials());
		    } else {
			    credentials     = KerberosUtil.renewTicket(KerberosUtil.acquireNativeTgt());
		    }

		    if (credentials == null) {
		        throw new LoginException("could not get TGT from cache or TGT renew failed");
		    }

		    if (debug) {
		        System.out.println("credentials " + credentials);
		    }
	    }
	    catch (LoginException le) {
	        throw le;
	    }
	    catch (Exception e) {
	        LoginException loginException = new LoginException(e.getMessage());
	        e.printStackTrace();
	        throw loginException;
	    }
	}

	public boolean commit() throws LoginException {

	    if (loginSucceeded == false) {
	        return false;
	    }
	    else
	    if (credentials == null) {
            loginSucceeded = false;
	        throw new LoginException("Null Client Credential");
	    }
	    else
	    if (subject.isReadOnly()) {
	        clearCredentials();
	        throw new LoginException("Subject is Readonly");
	    }
	    else {
	        Set         privCredentials = subject.getPrivateCredentials();
	        Set         principals      = subject.getPrincipals();

		    // The cast must match the type login produced, so SpnegoContext.useIBM must not change
		    // between login and commit.
		    if (SpnegoContext.useIBM) {
		        // The principal is the client named in the cached TGT.
		        principal     = new KerberosPrincipal(((Credentials) credentials).getClient().getName());
		        ticket        = SpnegoIbmKerberos.toKerberosTicket((Credentials) credentials);
		    } else {
		        principal     = new KerberosPrincipal(((sun.security.krb5.Credentials) credentials).getClient().getName());
		        ticket        = KerberosUtil.toKerberosTicket((sun.security.krb5.Credentials) credentials);
		    }

	        if (!principals.contains(principal)) {
	            principals.add(principal);
	        }

	        // Avoids adding the same ticket twice if commit runs again.
	        if (!privCredentials.contains(ticket)) {
	            privCredentials.add(ticket);
	        }

	        commitSucceeded = true;

	        return true;
	    }

	}

	public boolean abort() throws LoginException {

	    if (loginSucceeded == false) {
	        return false;
	    }
	    else if (loginSucceeded == true && commitSucceeded == false) {
	        loginSucceeded  = false;
	        clearCredentials();
	    }
	    else {
	        logout();
	    }

	    return true;
	}

	public boolean logout() throws LoginException {

	    if (subject.isReadOnly()) {
	        // A read-only Subject cannot be changed, so only this module's ticket is destroyed
	        // before the exception.
	        clearCredentials();
	        throw new LoginException("Subject is Readonly");
	    }
	    else {
	        // Remove the principal
	        Set principals = subject.getPrincipals();
	        principals.remove(principal);

	        // Remove the kerberos ticket and key of this module
	        Iterator it = subject.getPrivateCredentials().iterator();

	        while (it.hasNext()) {
	            Object credential = it.next();

	            // Only this module's own ticket and key; those of other modules stay.
	            if (credential == ticket || credential == key) {
	                it.remove();
	            }
	        }
	    }

	    // Clear credentials and reset commit status
	    clearCredentials();       
	    loginSucceeded  = false;
	    commitSucceeded = false;

	    return true;
	}
	
	/**
	 * The renewed credentials object is not cleared here; it stays until the next login replaces
	 * it.
	 */
	private void clearCredentials() throws LoginException {
	    try {
	        if (ticket != null) {
	            ticket.destroy();
	        }

	        if (key != null) {
	            key.destroy();
	        }
	    }
	    catch (DestroyFailedException e) {
	        throw new LoginException("Destroy Failed on Kerberos Private Credentials");
	    }

	    ticket  = null;
	    key     = null;
	    principal = null;
	}
	
	private void clearBuffer() {
	    if (buffer != null && buffer.length() != 0) {
	        buffer.delete(0, buffer.length());
	    }
	    buffer = null;
	}

}
