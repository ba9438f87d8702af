package com.ibm.security.krb5;

/**
 * Stand-in for the IBM JDK's Kerberos class of this name, which this machine (a Sun/OpenJDK JVM) does
 * not have. The project takes this path only on an IBM JVM; here every member says that it is not
 * available.
 */
public class PrincipalName {

	public PrincipalName(String name) {
		throw Asn1Exception.notAvailable();
	}

	public PrincipalName(String name, int type) {
		throw Asn1Exception.notAvailable();
	}

	public String getName() {
		throw Asn1Exception.notAvailable();
	}

	public String getSalt() {
		throw Asn1Exception.notAvailable();
	}
}
