/*
 * A SpnegoException subtype whose four constructors pass message, cause or both straight to the
 * matching superclass constructor.
 */
package dk.melnovex.spnego;

public class BasicAuthException extends SpnegoException
{

	public BasicAuthException()
	{
		super();
	}

	public BasicAuthException(String message)
	{
		super(message);
	}

	public BasicAuthException(Throwable cause)
	{
		super(cause);
	}

	public BasicAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
