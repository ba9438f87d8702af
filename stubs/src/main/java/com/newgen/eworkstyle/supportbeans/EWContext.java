/*
 * Stand-in for the document application's context bean, which is not rebuilt: it holds the web
 * application's path. Callers append "ini/..." to it, so it is kept ending in a separator.
 */
package com.newgen.eworkstyle.supportbeans;

import java.io.File;

public class EWContext {

	private static String contextPath;

	public static void setContextPath(String path) {
		if (path != null && !path.endsWith("/") && !path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		contextPath = path;
	}

	public static String getContextPath() {
		return contextPath;
	}
}
