package dk.melnovex.spnego.jndi;

import dk.melnovex.spnego.asn1.spnego_Sid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One directory entry found by a query: its names, objectSid, groups (memberOf) and members.
 */
public class spnego_Principal implements Serializable {
	public spnego_Sid sid;
	public String distinguishedName;
	public String canonicalName;
	public String domain;
	public String commonName;
	public String accountName;
	public String userPrincipalName;
	public String userPassword;
	public List groups = new ArrayList();
	public List members = new ArrayList();

	public String toString() {
		return "[" + distinguishedName + " sid=" + sid + " accountName=" + accountName + " userPrincipalName="
				+ userPrincipalName + " groups=" + groups + " members=" + members + "]";
	}
}
