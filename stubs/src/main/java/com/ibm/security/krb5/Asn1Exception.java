package com.ibm.security.krb5;

/**
 * Stand-in for the IBM JDK's Kerberos ASN.1 error, which this machine (a Sun/OpenJDK JVM) does not
 * have. notAvailable() is the error that every other IBM stand-in raises: that path is taken only on
 * an IBM JVM.
 */
public class Asn1Exception extends RuntimeException {

	public Asn1Exception(String message) {
		super(message);
	}

	public static Asn1Exception notAvailable() {
		return new Asn1Exception("the IBM JDK's Kerberos is not available on this JVM");
	}
}
