/*
 * Extends SpnegoException with four constructors, each forwarding its message and cause arguments
 * unchanged to the superclass.
 */
package dk.melnovex.spnego;

public class FormAuthException extends SpnegoException
{
	public FormAuthException()
	{
		super();
	}

	public FormAuthException(String message)
	{
		super(message);
	}

	public FormAuthException(Throwable cause)
	{
		super(cause);
	}

	public FormAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
