/*
 * Holds process-wide settings in one lazily created instance from getInstance: the Soundex code
 * length, which defaults to 4, and the public message and exception handlers. The handlers start
 * as the ProcessingScreen and ExceptionDisplay instances, and any caller may reassign them.
 */
package globals;

import gui.ProcessingScreen;

public class Globals {

	private static Globals _instance = null;
	private int soundexCodeLength = 4;
	public UserMessageListener processingMessager = ProcessingScreen.getInstance();
	public ExceptionMessageHandler exceptionHandler = ExceptionDisplay.getInstance();
	public static final String NEW_LINE = System.getProperty("line.separator");

	protected Globals() {
	}

	public static Globals getInstance() { 
        if(_instance == null) { 
        	_instance = new Globals(); 
        } 
        return _instance; 
    }

	public int getSoundexCodeLength() {
		return soundexCodeLength;
	}

	/**
	 * Accepts only 4 through 6 inclusive; 3 or 7 throws and leaves the stored length unchanged,
	 * while 5 is stored.
	 */
	public void setSoundexCodeLength(int length) throws IllegalArgumentException {
		if (length < 4) {
			throw new IllegalArgumentException("Length below 4");
		}
		if (length > 6) {
			throw new IllegalArgumentException("Length over 6");
		}
		this.soundexCodeLength = length;
	}
}
