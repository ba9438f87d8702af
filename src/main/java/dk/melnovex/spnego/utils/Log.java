package dk.melnovex.spnego.utils;

/**
 * The project's logger: a thin hand-on to commons-logging.
 */
public class Log {

	private final org.apache.commons.logging.Log log;

	Log(org.apache.commons.logging.Log log) {
		this.log = log;
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public void trace(Object message) {
		log.trace(message);
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void debug(Object message, Throwable t) {
		log.debug(message, t);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void error(Object message, Throwable t) {
		log.error(message, t);
	}
}
