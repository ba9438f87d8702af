package com.ibm.security.krb5;

/**
 * Stand-in for the IBM JDK's Kerberos class of this name, which this machine (a Sun/OpenJDK JVM) does
 * not have. The project takes this path only on an IBM JVM; here every member says that it is not
 * available.
 */
public class EncryptedData {

	public EncryptedData(int encryptionType, Integer kvno, byte[] cipher) {
		throw Asn1Exception.notAvailable();
	}

	public byte[] decrypt(EncryptionKey key) {
		throw Asn1Exception.notAvailable();
	}

	public byte[] reset(byte[] data, boolean encoded) {
		throw Asn1Exception.notAvailable();
	}
}
