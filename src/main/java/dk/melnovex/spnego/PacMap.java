package dk.melnovex.spnego;

import dk.melnovex.caching.lru.CacheLoader;
import dk.melnovex.caching.lru.LruCache;
import dk.melnovex.spnego.asn1.spnego_Sid;
import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.jndi.spnego_SidQuery;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.security.AccessController;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Mapping objectSids (group membership) to public role names.
 * The information is stored in a LRU cache for 6 hours.
 */
public class PacMap {

	public static final String copyright = "(c) 2005 IT Practice A/S. All Rights Reserved.";

    private Log log = LogFactory.getLog(this.getClass().getName());
	private LruCache cache = null;

	/**
	 * PacMap singleton instance
	 */
	private static PacMap instance = null;	

	private long expiresAt = -1;
    
	/** 
	 * Get the PacMap singleton instance object. 
	 */ 
	public static synchronized PacMap getInstance() {
		// Each new PacMap repeats the startup lookup in initCache, so callers should share this
		// instance.
		if (instance == null) {
			instance = new PacMap();
		}
		return instance;
	}

	/**
	 * Use getInstance to get the shared instance.
	 */
	public PacMap() {
		if (log.isDebugEnabled()) {
			log.debug("PacMap initializing...");

		}
		initCache();
	}

	public boolean isCacheEmpty() {
		return cache.isEmpty();
	}


	/**
	 * Init the cache adaptor.
	 * The loader fetches the data from the authoritative resource when a key is missing.
	 */
	private synchronized void initCache() {
		CacheLoader loader = new CacheLoader() {

			public Object load(Object key) {
				String keyStr = null;
				// Keys arrive as "objectSid.<sid>"; everything up to the first '.' is stripped,
				// e.g. "objectSid.S-1-5-21" becomes "S-1-5-21".
				if (key instanceof String && ((String) key).startsWith("objectSid")) {
					keyStr = ((String) key).substring(((String) key).indexOf('.') + 1);
				} else {
					keyStr = (String) key;
				}
       			spnego_Sid oSid = new spnego_Sid(keyStr);
       			if (log.isDebugEnabled()) {
	       			log.debug(new StringBuffer()
		   	 				.append("PacMap getting role name for objectSid: ")
							.append(oSid.toString())
							.toString());
           		}
       			// Without GSS-API, the no-argument spnego_SidQuery returns all mappings on every
       			// cache miss. With GSS-API, each miss does a fresh JAAS login and looks up only
       			// this SID.
       			if (!Config.getInstance().useGssApi()) {
		      		try {
		      			
		                Properties properties = (Properties) AccessController.doPrivileged(new spnego_SidQuery(), null);
		                if (log.isDebugEnabled()) {log.debug(new StringBuffer()
		   	   	   	   			.append("PacMap initialized: ")
		   	   	   				.append(properties)
		   	   	   				.toString());}
		      			// Lookups use the key "objectSid." plus the spnego_Sid string form, the
		      			// same form getRoleName uses.
		      			return properties.getProperty("objectSid." + oSid);
		      		} catch (Exception e) {
		       			log.error("could not map objectSid to group name", e);
		      			// Any failure yields null, which getRoleNames turns into the raw
		      			// objectSid.
		      			return null;
		      		}
		      	} else {
		      		Properties properties = null;
		      		try {
		      			// log in using the JAAS configuration
		      			LoginContext lc = new LoginContext("dk.melnovex.pac.auth.module");
		      			lc.login();
		      			Subject subj = lc.getSubject();
		      			// do the work
		      			properties = (Properties) Subject.doAsPrivileged(subj, new spnego_SidQuery(oSid.toString()), null);
		      			return properties.getProperty("objectSid." + oSid);
		      		} catch (Exception e) {
        				log.error("could not map objectSid to group name", e);
	      				return null;
		      		}
		      	}
			}
		};

		cache = new LruCache(loader, "pac-map");
		// 1000 * 60 * 60 * 6 = 21,600,000 ms, which is 6 hours and fits in an int.
		cache.setSleepInterval(1000 * 60 * 60 * 6); // cache for 6 hours

		// request the role names at startup time
		Properties properties = null;
		// Failures here are only logged, so construction succeeds even when the directory is
		// unreachable; later lookups still go through the loader.
		if (!Config.getInstance().useGssApi()) {
			try {
	
		        properties = (Properties) AccessController.doPrivileged(new spnego_SidQuery(), null);
		        if (log.isDebugEnabled()) {log.debug(new StringBuffer()
			   	   			.append("PacMap initialized: ")
			   				.append(properties)
			   				.toString());}
	
			} catch (Exception e) {
				log.error("could not fetch roles from AD using SPN credentials (keytab)", e);
			}
		} else {
			// log in using the JAAS configuration
	   		try {
				LoginContext lc = new LoginContext("dk.melnovex.pac.auth.module");
		    	lc.login();
		    	Subject subj = lc.getSubject();
	    		// do the work
				properties = (Properties) Subject.doAsPrivileged(subj, new spnego_SidQuery(), null);
		   		if (log.isDebugEnabled()) {log.debug(new StringBuffer()
			   			.append("PacMap initialized: ")
			   			.append(properties)
			   			.toString());}
			} catch (Exception e) {
				log.error("could not fetch roles from AD using SPN credentials (keytab)", e);
			}
		}
	}

 	/**
 	 * Get the public role name from the objectSid.
 	 * The information is fetched from the cache, which loads missing entries.
 	 */
 	public String getRoleName(String objectSid) {
  		spnego_Sid oSid = new spnego_Sid(objectSid);
		String roleName = (String) cache.get("objectSid." + oSid);

 		if (log.isDebugEnabled()) {log.debug(new StringBuffer()
 	  	   			.append("PacMap role name mapping. objectSid: ")
 	  				.append(oSid)
 	  				.append(" was mapped to ")
 	  				.append(roleName)
 	  				.toString());}
 		return roleName;
 	}

 	/**
 	 * Get list of public role names from the user's Properties object.
 	 * Unmapped objectSids are kept as they are.
 	 */
 	public List getRoleNames(Properties props) {
 		// A null props value or a missing "objectSids" entry returns null, not an empty list.
 		if (props == null) {
 			return null;
 		}
 		String roleName = null;
		// The client groups are the objectSids
		List clientGroups = (List) props.get("objectSids");
		if (clientGroups == null) {
			return null;
		}
		Vector publicRoleNames = new Vector();
		// iterator through each objectSid in the list
		Iterator iter = clientGroups.iterator();
		while (iter.hasNext()) {
			String objectSid = (String) iter.next();
			// Null entries are skipped, so the result holds one name per non-null objectSid.
			if (objectSid == null) {
				continue; // short circuit
			}
			roleName = getRoleName(objectSid);
			if (roleName != null) {
				publicRoleNames.addElement(roleName); // add the public role name to the list of role names
			} else {
				publicRoleNames.addElement(objectSid); // backwards compatible
			}
	  	}
	  	return publicRoleNames;

 	}

    // **************************************************************
    public static void main(String[] args) throws Exception {
		// Both files are resolved from the working directory and must be set before getInstance,
		// because the constructor performs the first lookup.
		System.setProperty("java.security.auth.login.config", "./spnego-jaas.conf");
		System.setProperty("java.security.krb5.conf", "./spnego-krb5.conf");
		PacMap pacMap = PacMap.getInstance();
        System.out.println(pacMap.getRoleName("S-15-b8d92021-3a33e28e-75372434-452"));
	}
}
