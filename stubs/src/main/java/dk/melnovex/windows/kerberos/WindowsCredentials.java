/*
 * Stand-in for the Windows native (LSA) ticket cache, a device of the OS that this machine lacks.
 * There is no native cache here: no TGT and no service names are found, so callers take their own
 * "no TGT" path, and no instance is ever made.
 */
package dk.melnovex.windows.kerberos;

import java.util.Date;

public abstract class WindowsCredentials {

	public static WindowsCredentials getNativeWindowsCredentials() throws NativeException {
		return null;
	}

	public static String[] getServiceNames() {
		return new String[0];
	}

	public static WindowsCredentials getCredentials(String serviceName, int type, int index) {
		return null;
	}

	public static byte[] getASN1EncodedKey(String serviceName, int type, int index) {
		return null;
	}

	public abstract byte[] getEncodedTicket();

	public abstract String getDomainName();

	public abstract byte[] getSessionKey();

	public abstract int getSessionKeyType();

	public abstract boolean[] getTicketFlags();

	public abstract String[] getClientName();

	public abstract Date getStartTime();

	public abstract Date getEndTime();

	public abstract Date getRenewUntil();
}
