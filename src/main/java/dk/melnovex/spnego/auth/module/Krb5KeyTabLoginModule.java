/*
 * A JAAS login module that gets a Kerberos TGT for the service principal (SPN) and adds the
 * principal, ticket and key to the Subject. The key is built from a configured principal and
 * password, or else loaded from a keytab. initialize reads the options and tunes one static LRU
 * cache of tickets keyed by SPN; login reuses a current cached ticket or acquires a new one.
 * commit then adds the credentials to the Subject, or abort/logout remove and destroy them and
 * flush the cache. The calls follow the JAAS order: initialize, login, then commit or abort, and
 * later logout.
 */
package dk.melnovex.spnego.auth.module;

import dk.melnovex.caching.lru.LruCache;
import dk.melnovex.spnego.SpnegoContext;
import dk.melnovex.spnego.asn1.KerberosUtil;
import dk.melnovex.spnego.asn1.SpnegoIbmKerberos;
import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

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

public class Krb5KeyTabLoginModule implements LoginModule {
	
	private Log log = LogFactory.getLog(this.getClass().getName());
	
	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map                 options;
	private boolean             debug                 = false;
	
	private boolean loginSucceeded                    = false;
	private boolean commitSucceeded                   = false;
	
	private KerberosPrincipal       principal                 = null;
	private KerberosKey             key                       = null;
	private KerberosTicket          ticket                    = null;
	
	/**
	 * Shared by every instance of this module, so each initialize call resets its timeouts for all
	 * of them and the last caller's values apply.
	 */
	private static LruCache     ticketCache    = new LruCache();
	
	private String principalName = null;
	private String password = null;
    
    String spn = null;
    String keytabFile = null;

	public void initialize(Subject s, CallbackHandler h, Map sstate, Map opts) {
		
        subject           = s;
        callbackHandler   = h;
        options           = opts;
        // When "principal" is set, "password" must be set too; otherwise password.toCharArray()
        // throws, and acquireTgt turns that into a LoginException.
        principalName  = (String) opts.get("principal");
        password       = (String) opts.get("password");
        debug = "true".equalsIgnoreCase((String) opts.get("debug"));
        
        // Timeout in milliseconds; the default 8*60*60*1000 is 28,800,000. A non-numeric value
        // makes Long.parseLong throw out of initialize.
        String tgtCacheTimeout = (String) opts.get("tgtCacheTimeout");
        if(tgtCacheTimeout == null)
        	tgtCacheTimeout = Long.toString(8*60*60*1000); // 8 hours 
        
        long expirationDuration = Long.parseLong(tgtCacheTimeout);
        if (debug) {
        	log.debug("Kerberos ticket cache timeout(ms):" + expirationDuration);
        }
        // The same value serves as both the idle timeout and the maximum age of a cached ticket.
        ticketCache.setAccessTimeout(expirationDuration);
        ticketCache.setMaxAge(expirationDuration);
        
        // The SPN and the keytab path come from Config, not from the JAAS options passed in.
        this.spn = Config.getInstance().getSPNFromJaasConfig();
        if (debug) {
        	log.debug("Using Kerberos pricipal " + spn);
        }
        
        this.keytabFile = Config.getInstance().getKeytabFileFromJaasConfig();
        if (debug) {
        	log.debug("Using Kerberos kebtab file " + keytabFile);
        }
	}
	
	public boolean login() throws LoginException {
	    try {
	        acquireTgt();
	        loginSucceeded = true;
            return true;
	    } catch (LoginException le) {
	        loginSucceeded = false;
	        throw le;
	    }
	}
	
	private void acquireTgt() throws LoginException {
	    
	    try {
		    // The principal put into the Subject is always the SPN, even when the key belongs to a
		    // configured principal name.
		    principal         = new KerberosPrincipal(spn);
		    
		    if(principalName!=null) {
			    // A configured principal gets an AES128 key derived from its password, and the
			    // keytab is not read.
			    key = new KerberosKey(new KerberosPrincipal(principalName),
		                password.toCharArray(), "AES128");
		    }
		    
		    // Without a configured principal, the key for the SPN is loaded from the keytab by the
		    // IBM or the standard helper, depending on SpnegoContext.useIBM.
		    if (SpnegoContext.useIBM) {
			    if (principalName == null) {
			    	key = SpnegoIbmKerberos.loadKerberosKey(spn, this.keytabFile);
			    }
		    } else {
			    if (principalName == null) {
			    	key = KerberosUtil.loadKeytabKey(spn, this.keytabFile);
			    }
		    }
		    
		    // The cache is keyed by SPN. A cached TGT is reused only while isCurrent() holds, as a
		    // copy of its own, since logout and abort destroy this module's ticket; otherwise a new
		    // one is acquired and replaces it.
		    ticket = (KerberosTicket) ticketCache.get(spn);
            if (ticket != null && ticket.isCurrent()) {
            	if (debug) {
            		log.debug("Reusing cached kerberos TGT for " + spn);
            	}
            	ticket = new KerberosTicket(ticket.getEncoded(), ticket.getClient(), ticket.getServer(),
            			ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(), ticket.getFlags(),
            			ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(),
            			ticket.getRenewTill(), ticket.getClientAddresses());
            }
            else {
            	if (debug) { 
            		log.debug("Acquire kerberos TGT for " + spn);
            	}
    		    if (SpnegoContext.useIBM) {
    			    ticket     = SpnegoIbmKerberos.acquireTgtFromKey(key);
    		    } else {
    			    ticket     = KerberosUtil.acquireTicketFromKey(key);
    		    }
    		    // The new ticket object is both cached and held by this module; clearCredentials
    		    // flushes the cache before destroying it.
    		    ticketCache.put (spn, ticket );
            }
      
	    } catch (Exception e) {
	    	// Every failure, including a missing password or an unreadable keytab, ends here; only
	    	// the message is carried over, and the cause goes to the log.
	    	LoginException loginException = new LoginException(e.getMessage());
	    	log.error("could not acquire TGT for spn "+spn, e);
	        throw loginException;
	    }
	}
	  
	
	public boolean commit() throws LoginException {

        // If login failed, flush ticket cache
        if (loginSucceeded == false) {
            ticketCache.flush();
            return false;
        }
        else if (this.subject.isReadOnly()) {
            // Destroys this module's ticket and key and flushes the cache before refusing a
            // read-only Subject.
            clearCredentials();
            throw new LoginException("Subject is Readonly");
        }
        else {
            Set         privCredentials = subject.getPrivateCredentials();
            Set         principals      = subject.getPrincipals();

            // The contains checks keep a second commit, or an equal object added by another
            // module, from producing duplicates.
            if (principal != null && !principals.contains(principal)) {
                principals.add(principal);
            }

            if (ticket != null && !privCredentials.contains(ticket)) {
                privCredentials.add(ticket);
            }

            if (key != null && !privCredentials.contains(key)) {
                privCredentials.add(key);
            }

            commitSucceeded = true;
            
            if (debug) log.debug("subject: " +subject);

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
            ticketCache.flush();
        }
        else {
            // After a successful commit, logout also removes the credentials from the Subject.
            logout();
        }

        return true;
    
	}
	
	public boolean logout() throws LoginException {
        // Flushing drops the cached tickets of every SPN, so the next login of any instance
        // acquires a new TGT.
        ticketCache.flush();
        if (subject.isReadOnly()) {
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
     * If a destroy fails, the LoginException leaves the fields set; otherwise all three are nulled
     * and the cache is emptied.
     */
    private void clearCredentials() throws LoginException {
        ticketCache.flush();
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

        key     = null;
        principal = null;
        ticket = null;
    }
	
}
