package gui;

import javax.swing.JFrame;

/**
 * The parent of BatchScreen's dialogs. The batch program opens no main screen, so frame stays null
 * and the dialogs centre on the screen.
 */
public class MainScreen {
	public static JFrame frame;
}
