package dk.melnovex.spnego;

/**
 * Abstract base for the application exceptions of this package.
 */
public abstract class SpnegoException extends Exception {
    /**
     * The class is abstract, so only subclasses are thrown; each constructor forwards to
     * Exception.
     */
    public SpnegoException() {
        super();
    }
    public SpnegoException(String message) {
        super(message);
    }
    public SpnegoException(Throwable error) {
        super(error);
    }
    public SpnegoException(String message, Throwable error) {
        super(message,error);
    }
}
