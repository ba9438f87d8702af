package dk.melnovex.spnego.ndr;

/**
 * Thrown by NdrBuffer.readString when a string's count runs past the data.
 */
public class NdrException extends Exception {
	
	public NdrException(String message) {
		super(message);
	}
}
