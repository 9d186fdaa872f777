package gui;

import globals.UserMessageListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Small loading window that shows the latest progress message. It is created when the first
 * message comes, so code that only touches Globals opens no window.
 */
public class ProcessingScreen implements UserMessageListener {
	private static ProcessingScreen _instance = null;
	private JWindow window;
	private JLabel messageLabel;

	protected ProcessingScreen() {}

	public static ProcessingScreen getInstance() { 
        if(_instance == null) { 
        	_instance = new ProcessingScreen(); 
        } 
        return _instance; 
    }

	public void writeMessage(String message) {
		if (window == null) {
			messageLabel = new JLabel();
			messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
			window = new JWindow();
			window.getContentPane().add(messageLabel);
		}
		messageLabel.setText(message);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	public void finishMessages() {
		if (window != null) {
			window.dispose();
			window = null;
		}
	}
}
