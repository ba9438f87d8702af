/*
 * A SpnegoException subtype; three constructors forward their arguments to super, and the
 * no-argument one relies on the implicit super() call.
 */
package dk.melnovex.spnego;

public class NegotiateAuthException  extends SpnegoException
{
	public NegotiateAuthException(String message)
	{
		super(message);
	}

	public NegotiateAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NegotiateAuthException(Throwable cause)
	{
		super(cause);
	}

	public NegotiateAuthException()
	{
	}

}
