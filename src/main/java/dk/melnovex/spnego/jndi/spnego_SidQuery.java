/*
 * Builds a Properties table mapping Windows SIDs to names from the directory. Without a SID it
 * first records each domain object's SID under "domain.dc.<name>.objectSid", then maps every group
 * as "objectSid.<sid>" to its name. With a SID only that object is looked up. It reuses the
 * parent's openContext and toDistinguishedName.
 */
package dk.melnovex.spnego.jndi;

import dk.melnovex.spnego.asn1.spnego_Sid;
import dk.melnovex.spnego.config.Config;

import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Enumerate Windows domain and group SIDs and their names
 * 
 *
 */
public class spnego_SidQuery extends spnego_DirectoryQuery implements PrivilegedExceptionAction {
	private String sid=null;
	/**
	 * Count limit for the domain enumeration only; the group search uses 0, meaning no limit.
	 */
	private int countLimit=1000;
	
	public spnego_SidQuery(){
		sid=null;
	}
	public spnego_SidQuery(String sid){
		this.sid=sid;
	}

        /**
         * Enumerate groups, mapping objectSid to name
         */
	public Object run() throws NamingException {
		String domain = Config.getInstance().getRealmFromJaasConfig();
		Properties p=new Properties();
		DirContext dctx=null;
		try {
			dctx = openContext();
			SearchControls sc = new SearchControls(
					SearchControls.SUBTREE_SCOPE, countLimit, 60000,
					new String[] { "objectSid", "name" }, true, true);
			String filter = "(objectClass=domain)";
			byte[] b = null;
			if (sid == null) { // enumerate domains only when no sid is given
				NamingEnumeration ne = dctx.search(toDistinguishedName(domain), filter, sc);
				Hashtable ht=new Hashtable();
				for (; ne.hasMore();) {
					SearchResult sr = (SearchResult) ne.next();
					b = (byte[]) sr.getAttributes().get("objectSid").get();
					String objectSid = new spnego_Sid(b).toString();
					String name = (String) sr.getAttributes().get("name").get();
					ht.put(name, objectSid);
					ht.put(objectSid, name);
					p.setProperty("domain.dc."+name+".objectSid",objectSid);
				}
			}
			sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 60000,
					new String[] { "objectSid", "canonicalName", "name" }, true, true);
			NamingEnumeration ne = null;
			if ( this.sid != null ) {  // lookup only named sid
				filter= "objectSid={0}";
				b = new spnego_Sid(this.sid).toBytes();
				// The SID bytes are passed as filter argument {0}, so JNDI encodes the binary
				// value into the filter instead of it being pasted in as text.
				ne = dctx.search(toDistinguishedName(domain), filter, new Object[] { b }, sc);
			} else {
				filter = "(objectClass=group)";
				ne = dctx.search(toDistinguishedName(domain), filter, sc);
			}
			for (; ne.hasMore();) {
				SearchResult sr = (SearchResult) ne.next();
				// Every hit must carry objectSid and name; the byte array is turned into its
				// string form, which becomes the property key.
				b = (byte[]) sr.getAttributes().get("objectSid").get();
				String objectSid = new spnego_Sid(b).toString();
				String name=(String)sr.getAttributes().get("name").get();
				// With canonical names the value is the canonicalName attribute, such as a
				// slash-separated path, instead of the plain name.
				if (useCanonicalNames) {
					name=(String)sr.getAttributes().get("canonicalName").get();
				}
				     
				p.setProperty("objectSid."+objectSid,name);
			}
		} finally {
			if ( dctx != null ) {
				try {
					dctx.close();
				}catch(NamingException e){
			 		// ignore
				}
			}
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		// Points JAAS and Kerberos at local config files, logs in, and runs the query as the
		// logged-in Subject so a GSSAPI bind can use its tickets.
		System.setProperty("java.security.auth.login.config", "./spnego-jaas.conf");
		System.setProperty("java.security.krb5.conf", "./spnego-krb5.conf");
		LoginContext lc = null;
		lc = new LoginContext("dk.melnovex.pac.auth.module");
		lc.login();
		Object o = Subject.doAsPrivileged(lc.getSubject(),
				new spnego_SidQuery(), null);
		System.out.println(o);
	}
}
