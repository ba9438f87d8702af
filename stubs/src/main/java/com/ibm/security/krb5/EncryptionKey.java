package com.ibm.security.krb5;

import com.ibm.security.util.DerValue;
import java.io.IOException;

/**
 * Stand-in for the IBM JDK's Kerberos class of this name, which this machine (a Sun/OpenJDK JVM) does
 * not have. The project takes this path only on an IBM JVM; here every member says that it is not
 * available.
 */
public class EncryptionKey {

	public EncryptionKey(byte[] key, int keyType, Integer kvno) {
		throw Asn1Exception.notAvailable();
	}

	public EncryptionKey(byte[] key) {
		throw Asn1Exception.notAvailable();
	}

	public EncryptionKey(String password, String salt) {
		throw Asn1Exception.notAvailable();
	}

	public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
		throw Asn1Exception.notAvailable();
	}

	public static EncryptionKey acquireSecretKey(PrincipalName principal, String keyTab) {
		throw Asn1Exception.notAvailable();
	}

	public int getEType() {
		throw Asn1Exception.notAvailable();
	}

	public Integer getKeyVersionNumber() {
		throw Asn1Exception.notAvailable();
	}

	public byte[] getBytes() {
		throw Asn1Exception.notAvailable();
	}
}
