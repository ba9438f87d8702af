/*
 * Stand-in for the document server's sign-in call, a sign-in service that is not rebuilt. It
 * answers an NGOConnectCabinet request itself (address, port, encoding and time-out unused):
 * Status 0 with a new UserDBID and the login fields when the cabinet is named and the
 * SecurityCredentials are a Base64 GSS-API token, else a non-zero Status with an Error text.
 */
package com.newgen.dmsapi;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

public class DMSCallBroker {

	private static final Random random = new Random();
	private static String lastLoginTime = "";
	private static String lastLoginFailureTime = "";
	private static int failureAttemptCount = 0;

	public static synchronized String execute(String inputXml, String ipAddress, int port, String encoding, int timeOut, boolean flag) throws IOException {
		DMSXmlResponse input = new DMSXmlResponse(inputXml);
		String now = new Date().toString();
		String error = null;
		if (!input.getVal("Option").equals("NGOConnectCabinet")) {
			error = "unknown option: " + input.getVal("Option");
		} else if (input.getVal("CabinetName").length() == 0) {
			error = "no cabinet named";
		} else if (!isGssToken(input.getVal("SecurityCredentials"))) {
			error = "the SecurityCredentials are not a GSS-API token";
		}
		if (error != null) {
			lastLoginFailureTime = now;
			failureAttemptCount++;
			return "<?xml version=\"1.0\"?><NGOConnectCabinet_Output><Option>NGOConnectCabinet</Option><Status>-1</Status><Error>" + error + "</Error></NGOConnectCabinet_Output>";
		}
		String output = "<?xml version=\"1.0\"?><NGOConnectCabinet_Output><Option>NGOConnectCabinet</Option><Status>0</Status><UserDBID>" + (random.nextInt(Integer.MAX_VALUE) + 1)
			+ "</UserDBID><LastLoginTime>" + lastLoginTime + "</LastLoginTime><LastLoginFailureTime>" + lastLoginFailureTime
			+ "</LastLoginFailureTime><FailureAttemptCount>" + failureAttemptCount + "</FailureAttemptCount></NGOConnectCabinet_Output>";
		lastLoginTime = now;
		failureAttemptCount = 0;
		return output;
	}

	private static boolean isGssToken(String credentials) {
		try {
			byte[] token = Base64.getDecoder().decode(credentials);
			return token.length > 0 && token[0] == 0x60;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
