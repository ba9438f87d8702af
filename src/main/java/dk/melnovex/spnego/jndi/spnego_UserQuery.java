/*
 * Looks up Active Directory users, optionally binding with explicit credentials. The filter text
 * selects the kind of look-up: all users, one distinguished name, a sAMAccountName (wildcards
 * allowed) or user@domain. A domain given after '@' replaces the search base. Results are built by
 * the parent's collectResults.
 */
package dk.melnovex.spnego.jndi;

import dk.melnovex.spnego.config.Config;

import java.security.PrivilegedExceptionAction;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * 1. Enumerate users 
 * 2. Look-up user(s) by sAMAccountName, user@domain or distinguishedName 
 * 
 *
 */
public class spnego_UserQuery extends spnego_DirectoryQuery implements PrivilegedExceptionAction  {
	/**
	 * Attributes requested for each user; collectResults reads only those present in a hit.
	 */
	public static final String[] userAttributes =
		new String[]{ 
			"distinguishedName",
			"cn",
			"sAMAccountName", 
			"userPrincipalName", 
			"memberOf", 
			"primaryGroupID",
		};
	private String userName=null;
        private String password=null;
	public spnego_UserQuery(){
	}

	public spnego_UserQuery(String userName,String password,String filter,int sizeLimit,boolean fullResults) {
		super(filter,sizeLimit,fullResults);
            	this.userName=userName;
		this.password=password;
        }
	public spnego_UserQuery(String filter,int sizeLimit,boolean fullResults) {
		super(filter,sizeLimit,fullResults);
        }

	public Object run() throws NamingException {
		String domain = Config.getInstance().getRealmFromJaasConfig();
		if ( this.filter != null && this.filter.indexOf('@')!= -1 ) {
			domain = super.filter.substring(super.filter.indexOf('@')+1); // allow override of domain by <user@domain>
		}
		DirContext dctx=null;
		try {
	            // Null credentials fall back to GSSAPI or the configured userid and password in
	            // openContext.
	            dctx=openContext(this.userName, this.password);
	
			byte[] b = null;
		
			SearchControls sc = null;
			String filter="";
			
			if ( this.filter == null ) {
			    filter="(&(objectClass=user))";
			}else{
			    if ( this.filter.toUpperCase().indexOf("DC=") != -1 ){ //distinguishedName
				filter="(&(objectClass=user)(distinguishedName="+escapeFilterValue(this.filter)+"))";
			    }else if ( this.filter.indexOf('@') == -1 ) { // sAMAccountName
				filter="(&(objectClass=user)(sAMAccountName="+escapeFilterValue(this.filter)+"))";
			    }else{
				String username= this.filter.substring(0,this.filter.indexOf('@'));
				filter="(&(objectClass=user)(sAMAccountName="+escapeFilterValue(username)+"))";
			    }
			}
			
			sc=new SearchControls(SearchControls.SUBTREE_SCOPE,this.sizeLimit,60000,userAttributes,true,true);
			NamingEnumeration ne=dctx.search(toDistinguishedName(domain),filter,sc);
			return collectResults(ne,fullResults);
		}finally{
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
	 * Encode LDAP filter special characters in an assertion value,
	 * keeping '*' so that substring look-ups still work.
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		Config config = Config.getInstance();
		Object o = null;

		LoginContext lc=null;
		lc = new LoginContext("dk.melnovex.pac.auth.module");
		lc.login();
		// First demo enumerates accounts starting with "t" as the logged-in Subject. The second
		// binds with an explicit user and password, limits the search to one result and returns
		// full principals.
		o = Subject.doAsPrivileged(lc.getSubject(),new spnego_UserQuery("t*",0, false), null);

		System.out.println(o);

		String principalName="test@TEST.NET";
		o = java.security.AccessController.doPrivileged(new spnego_UserQuery(principalName,"password",principalName,1, true));
		System.out.println(o);
	}
}
