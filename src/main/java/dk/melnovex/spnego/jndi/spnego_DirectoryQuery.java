/*
 * Runs LDAP searches against the Active Directory Global Catalog of the configured realm and turns
 * each hit into principal data. A query is built with a filter, size limit and result mode, then
 * executed as a privileged action: run opens a directory context, searches beneath the realm's DC=
 * base and hands the enumeration to collectResults. collectResults converts distinguished names
 * into slash-separated canonical paths. Subclasses reuse openContext, toDistinguishedName and
 * collectResults.
 */
package dk.melnovex.spnego.jndi;

import dk.melnovex.spnego.asn1.spnego_Sid;
import dk.melnovex.spnego.config.Config;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Utility class to query Active Directory Services
 * 
 *
 */
public class spnego_DirectoryQuery implements PrivilegedExceptionAction {
	public static final String copyright = "(c) 2004,2005 Example Software. All Rights Reserved.";	
	private Log log=LogFactory.getLog(this.getClass().getName());
        /**
         * LDAP filter passed to the search as is; when null the search is issued with a null
         * filter.
         */
        protected String filter=null;
	/**
	 * When true each result is stored as a full principal, otherwise only its distinguished name.
	 */
	protected boolean fullResults=false;
        /**
         * Passed to SearchControls as the count limit, where 0 means no limit.
         */
        protected int sizeLimit=0;
	/**
	 * Read from Config by the no-arg constructor, which the other constructors call first, so it
	 * is always set before any conversion.
	 */
	boolean useCanonicalNames=false;

	public spnego_DirectoryQuery(){
		useCanonicalNames=Config.getInstance().useCanonicalNames();
	}

	public spnego_DirectoryQuery(String filter,int sizeLimit, boolean fullResults) {
		this();
                this.filter=filter;
		this.sizeLimit=sizeLimit;
		this.fullResults=fullResults;
        }

	public spnego_DirectoryQuery(String filter){
		this();
		this.filter=filter;
	}
	/**
	 * Convert Distinguished Name to Canonical Name ldap naming schema 
	 *
	 */
	String distinguishedNameToCanonical(String dn){
		StringBuffer sb=new StringBuffer();
		StringBuffer ou=new StringBuffer();
		// An escaped comma ("CN=Smith\, John") belongs to its value and does not end the RDN.
		dn=dn.replace("\\,","\0");

		// Requires a DC= component; otherwise indexOf gives -1 and substring throws. RDNs before
		// the first DC= are prepended one by one, so the path runs from outermost to innermost:
		// for "CN=Smith\, John,OU=Sales,DC=corp,DC=example", ou becomes "/Sales/Smith, John".
		StringTokenizer st = new StringTokenizer(dn.substring(0,dn.toUpperCase().indexOf("DC=")),",");
		while (st.hasMoreTokens()) {
			String token=st.nextToken().trim();
			String type=token.substring(0,token.indexOf('='));
			String value=token.substring(token.indexOf('=')+1).replace('\0',',');

			ou.insert(0,"/"+value);
		}

		// DC values are joined with dots, with no dot after the last, giving
		// "corp.example/Sales/Smith, John" for the example above.
		st = new StringTokenizer(dn.substring(dn.toUpperCase().indexOf("DC=")),",");
		while (st.hasMoreTokens()) {
			String token=st.nextToken().trim();
			String type=token.substring(0,token.indexOf('='));
			String value=token.substring(token.indexOf('=')+1);
			if ( st.hasMoreTokens()) {
				sb.append(value.concat("."));
			} else {
				sb.append(value);
			}	
		}
		sb.append(ou.toString());

		return sb.toString();
	}
	/**
	 * Domain Name to LDAP namespace naming conversion 
	 * 
	 * @param d A domain name
	 */
	static String toDistinguishedName(String d){
		StringBuffer sb=new StringBuffer();
		int i=0;	
		for( ; i<d.length(); ){
			int j=d.indexOf('.',i);
			if ( j==-1 ) j = d.length();
			sb.append("DC=");
			sb.append(d.substring(i,j));
			if ( j != d.length() ) {
				sb.append(',');
			}
			i=j+1;	
		}
		return sb.toString();
	}
	
	DirContext openContext() throws NamingException {
	    return openContext(null,null);
	}

	DirContext openContext(String userid, String password) throws NamingException {
		String domain = Config.getInstance().getRealmFromJaasConfig();
		String baseSearchDn=Config.baseDN(domain);
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// Port 3268 is the Active Directory Global Catalog, which answers searches across every
		// domain in the forest.
		env.put(Context.PROVIDER_URL, "ldap://"+domain+":3268");
		// Makes JNDI return objectSid as a byte array rather than a string, which collectResults
		// and subclasses cast to byte[].
		env.put("java.naming.ldap.attributes.binary", "objectSid");  
		// GSSAPI is used only when it is enabled and no explicit userid is given. With
		// useSubjectCredsOnly set to true, Kerberos credentials come from the calling Subject, so
		// the query must run inside Subject.doAs.
		if ( Config.getInstance().useGssApi() && userid == null ) {
		    System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
		    env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
		}else{
		    // Explicit credentials win; the configured ones fill in whichever is null, and if
		    // either is still missing the bind is refused before a context is opened.
		    if ( userid == null ) { userid = Config.getInstance().jndiUserid();}  
		    if ( password == null ) { password = Config.getInstance().jndiPassword(); }  
		    if ( userid == null || password == null ) {
			    throw new NamingException("when using SIMPLE authentication mechanism, properties dk.melnovex.spnego.jndi.userid and dk.melnovex.spnego.jndi.password must be set");
		    }
		    env.put(Context.SECURITY_PRINCIPAL, userid);  
		    env.put(Context.SECURITY_CREDENTIALS, password);  
		    env.put(Context.SECURITY_AUTHENTICATION, "simple");
		}
		return new InitialDirContext(env);
	}	

	public Object run() throws NamingException {
		String domain = Config.getInstance().getRealmFromJaasConfig();
		String baseSearchDn=Config.baseDN(domain);
		String domainName = domain;

		DirContext dctx = openContext();
		Properties p=new Properties();
		try {
			byte[] b = null;
		
			SearchControls sc = null;
            String filter=null;
            if ( this.filter != null ) filter=this.filter;
			// Time limit is 60000 ms. The last two arguments request the result objects and
			// dereference links during the search.
			sc = new SearchControls(SearchControls.SUBTREE_SCOPE,this.sizeLimit,60000,new String[] { "cn", "objectSid", "sAMAccountName", "distinguishedName", "userPrincipalName", "memberOf", "primaryGroupID", "member" }, true,true);
			NamingEnumeration ne=dctx.search(toDistinguishedName(domain),filter,sc);
			return collectResults(ne,fullResults);
		} finally {
			// Closing in finally releases the connection on success and failure alike. A close
			// error is swallowed so it cannot replace the result or the search exception.
			if ( dctx != null ) {
				try {
					dctx.close();
				}catch(NamingException e){
			 		// ignore
				}
			}
		}
	}
	/**
	 * Keeps the text before the first slash of a canonical name, i.e. the dotted domain:
	 * "corp.example/Sales/Smith" gives "corp.example".
	 */
	String stripPath(String fqn){
		if ( fqn.indexOf("/") != -1 ) {
			return fqn.substring(0,fqn.indexOf("/"));
		}
		return fqn;
	}
	/**
	 * Each attribute is optional and only the ones present are copied. Group and member DNs are
	 * stored twice, once as the DN and once as the canonical path or, without canonical names,
	 * only its last segment: "CN=Admins,CN=Users,DC=corp,DC=example" adds the DN plus
	 * "corp.example/Users/Admins" or "Admins".
	 */
	spnego_PrincipalList collectResults(NamingEnumeration ne, boolean all) throws NamingException {
		spnego_PrincipalList results=new spnego_PrincipalList();
		try {
			for(;ne.hasMore();){
				SearchResult sr = (SearchResult) ne.next();
				spnego_Principal cl=new spnego_Principal();
				if ( sr.getAttributes().get("objectSid") != null ) {
					byte[] b = (byte[]) sr.getAttributes().get("objectSid").get();
					cl.sid = new spnego_Sid(b);
				}
				if (sr.getAttributes().get("distinguishedName")!=null){
					cl.distinguishedName=(String)sr.getAttributes().get("distinguishedName").get();
					cl.canonicalName=distinguishedNameToCanonical(cl.distinguishedName);
					cl.domain=stripPath(cl.canonicalName);
				}
				if (sr.getAttributes().get("cn")!=null){
					cl.commonName=(String)sr.getAttributes().get("cn").get();
				}
				if (sr.getAttributes().get("sAMAccountName")!=null){
					cl.accountName=(String)sr.getAttributes().get("sAMAccountName").get();
				}
				if (sr.getAttributes().get("userPrincipalName")!=null){
					cl.userPrincipalName=(String)sr.getAttributes().get("userPrincipalName").get();
				}
				if (sr.getAttributes().get("userPassword")!=null){
					cl.userPassword=(String)sr.getAttributes().get("userPassword").get();
				}
				if (sr.getAttributes().get("primaryGroupID")!=null){
					String primaryGroup=(String)sr.getAttributes().get("primaryGroupID").get();
					String primaryGroupName=null;
					// Only id 513 is mapped, to the Domain Users group assumed to lie under
					// CN=Users of the realm base. Any other id is logged and adds no group.
					if ( primaryGroup.equals("513") ) {	
						primaryGroupName="Domain Users";
					}else{
						log.error("Unsupported primary group id for "+cl);
					}	
					if ( primaryGroupName != null ) {
						String baseSearchDn=Config.baseDN(Config.getInstance().getRealmFromJaasConfig());
						String baseDN="CN="+primaryGroupName+",CN=Users,"+baseSearchDn;
						cl.groups.add(baseDN);
						String groupFqn=distinguishedNameToCanonical(baseDN);
						if ( useCanonicalNames ) {
							cl.groups.add(groupFqn);
						}else{
							cl.groups.add(groupFqn.substring(groupFqn.lastIndexOf('/')+1));	
						}
					}
				}
				if (sr.getAttributes().get("memberOf")!=null){
					Enumeration e=sr.getAttributes().get("memberOf").getAll();
					for(;e.hasMoreElements();){
						String groupDN=(String)e.nextElement();
						cl.groups.add(groupDN);
						String groupFqn=distinguishedNameToCanonical(groupDN);
						if ( useCanonicalNames ) {
							cl.groups.add(groupFqn);
						}else{
							cl.groups.add(groupFqn.substring(groupFqn.lastIndexOf('/')+1));	
						}
					}
				}
				if (sr.getAttributes().get("member")!=null){
					Enumeration e=sr.getAttributes().get("member").getAll();
					for(;e.hasMoreElements();){
						String groupDN=(String)e.nextElement();
						cl.members.add(groupDN);
						String groupFqn=distinguishedNameToCanonical(groupDN);
						if ( useCanonicalNames ) {
							cl.members.add(groupFqn);
						}else{
							cl.members.add(groupFqn.substring(groupFqn.lastIndexOf('/')+1));	
						}
					}
				}
				if (all) {
					results.add2(cl);
				}else{
					results.add2(cl.distinguishedName);
				}
			}
		}catch(SizeLimitExceededException e){
			results.markTruncated();
		}	
		return results;
	}

	public static void main(String[] args) throws Exception {
		Config config = Config.getInstance();
		Object o = null;

		o = java.security.AccessController.doPrivileged(new spnego_DirectoryQuery("(&(objectClass=person)(sAMAccountName=t*))",0, false));
		System.out.println(o);
	}

}
