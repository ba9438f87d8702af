/*
 * Stand-in for the error of the Windows native (LSA) ticket cache, a device of the OS that this
 * machine lacks. Nothing here throws it; callers only catch it.
 */
package dk.melnovex.windows.kerberos;

public class NativeException extends Exception {
}
