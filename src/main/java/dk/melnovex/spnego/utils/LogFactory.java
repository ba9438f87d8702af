package dk.melnovex.spnego.utils;

/**
 * Hands out the project's loggers, backed by commons-logging.
 */
public class LogFactory {

	public static Log getLog(String name) {
		return new Log(org.apache.commons.logging.LogFactory.getLog(name));
	}

	public static Log getLog(Class clazz) {
		return new Log(org.apache.commons.logging.LogFactory.getLog(clazz));
	}
}
