/*
 * Declares a receiver for progress text: writeMessage for each status line and finishMessages once
 * the sequence ends.
 */
package globals;

public interface UserMessageListener {
	void writeMessage(String message);
	void finishMessages();
}
