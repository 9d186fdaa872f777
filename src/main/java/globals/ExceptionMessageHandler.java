/*
 * Declares the one callback used to report an exception together with a message supplied by the
 * caller.
 */
package globals;

public interface ExceptionMessageHandler {

	void showException(String string, Exception e);
}
