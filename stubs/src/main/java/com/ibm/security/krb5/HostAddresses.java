package com.ibm.security.krb5;

import java.net.InetAddress;

/**
 * Stand-in for the IBM JDK's Kerberos class of this name, which this machine (a Sun/OpenJDK JVM) does
 * not have. The project takes this path only on an IBM JVM; here every member says that it is not
 * available.
 */
public class HostAddresses {

	public HostAddresses() {
		throw Asn1Exception.notAvailable();
	}

	public HostAddresses(InetAddress[] addresses) {
		throw Asn1Exception.notAvailable();
	}
}
