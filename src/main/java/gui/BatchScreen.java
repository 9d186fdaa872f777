/*
 * Provides a Swing window that runs a DocumentModel over a list of files in one batch and writes
 * the changed texts and a statistics table to an output folder. run builds the window on a
 * background thread and makes it the Globals message and exception target. Button clicks reach
 * actionPerformed, which maps the clicked button's index in buttons to an action. The process
 * action starts a worker thread that handles the files in turn, each with a new static docModel,
 * while a 50 ms Swing Timer copies that model's read position into the progress bar. The worker
 * and the timer share inputFinished and docModel, and setButtonsEnabled locks the controls during
 * a run.
 */
package gui;

import doc.DocumentModel;

import globals.ExceptionMessageHandler;
import globals.Globals;
import globals.UserMessageListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class BatchScreen implements ActionListener, UserMessageListener, ExceptionMessageHandler {

	/**
	 * Used to centre the frame: with a 1920-pixel-wide screen and a 600-pixel frame, x = 960 - 300
	 * = 660.
	 */
	static final Dimension SCREEN_SIZE = Toolkit.getDefaultToolkit().getScreenSize();

	/**
	 * Order matters: actionPerformed switches on the index, createGUI places 0–3 in the input
	 * panel, 4–5 at the bottom and 6 next to the folder field, and setButtonsEnabled leaves 5
	 * (Exit) untouched.
	 */
	private JButton[] buttons = { new JButton("Add file(s)"), new JButton("Add folder(s)"),
			new JButton("Remove selected file(s)"), new JButton("Clear list"), new JButton("Process listed file(s)"),
			new JButton("Exit"), new JButton("Browse") };
	private JList fileList;
	private Vector<File> files;
	private JScrollPane fileListSP;
	private JTextField outputFolderTF;
	private JProgressBar progressBar;
	private static JLabel progressLabel;
	private JFileChooser fc;
	private JFrame frame;
	private JSpinner thresholdSpinner;
	private JCheckBox xmlCheckBox;
	private JCheckBox plainCheckBox;
	private File outputFolder;
	/**
	 * Reset to false when a run starts and set to true only after every file succeeds; the timer
	 * stops and shows "Completed." when it sees true.
	 */
	boolean inputFinished = false;
	/**
	 * One-based number of the file being processed, shown as for example "(2/5)".
	 */
	int fileCounter = 0;
	private Timer inputTimer;
	String outputFolderString;

	private static Globals global;
	private static DocumentModel docModel;

	private BatchScreen() {
		// Backs the JList; after each change the list is refreshed with setListData, since the
		// vector alone does not notify the view.
		files = new Vector<File>(10, 3);
	}

	private void createGUI() {
		fileList = new JList(files);
		fileList.setVisibleRowCount(10);
		fileListSP = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		fileListSP.setAlignmentX(Component.LEFT_ALIGNMENT);
		for (JButton button : buttons) {
			button.addActionListener(this);
		}
		// Four buttons plus two glue fillers make up the six rows, so each button takes one sixth
		// of the panel's height.
		JPanel inputButtonsPanel = new JPanel(new GridLayout(6, 1));
		for (int i = 0; i < 4; i++) {
			inputButtonsPanel.add(buttons[i]);
		}
		inputButtonsPanel.add(Box.createVerticalGlue());
		inputButtonsPanel.add(Box.createVerticalGlue());
		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
		inputPanel.add(fileListSP, BorderLayout.CENTER);
		inputPanel.add(inputButtonsPanel, BorderLayout.EAST);

		JPanel thresholdPanel = new JPanel(new SpringLayout());
		JLabel thresholdLabel = new JLabel("Threshold (/100%):", SwingConstants.TRAILING);
		thresholdPanel.add(thresholdLabel);
		// Starts at 50 and ranges 0–100 in steps of 5; the worker converts the value to a double
		// threshold, for example 50.0.
		thresholdSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 100, 5));
		thresholdLabel.setLabelFor(thresholdSpinner);
		thresholdPanel.add(thresholdSpinner);
		SpringUtilities.makeCompactGrid(thresholdPanel, 1, 2, 6, 6, 6, 6);
		JPanel threshPanel = new JPanel();
		threshPanel.setBorder(BorderFactory.createTitledBorder("Threshold"));
		threshPanel.add(thresholdPanel);

		JPanel outputTypePanel = new JPanel(new GridLayout(2, 1));
		plainCheckBox = new JCheckBox("Original Format (Changes Unmarked)");
		xmlCheckBox = new JCheckBox("XML Format (Changes Tagged)");
		outputTypePanel.add(plainCheckBox);
		outputTypePanel.add(xmlCheckBox);
		JPanel outputFilePanel = new JPanel(new SpringLayout());
		JLabel folderLabel = new JLabel("Output Folder:", SwingConstants.TRAILING);
		outputFilePanel.add(folderLabel);
		outputFolderTF = new JTextField(20);
		folderLabel.setLabelFor(outputFolderTF);
		outputFilePanel.add(outputFolderTF);

		outputFilePanel.add(buttons[6]);

		SpringUtilities.makeCompactGrid(outputFilePanel, 1, 3, 6, 6, 6, 6);

		JPanel outputPanel = new JPanel(new BorderLayout());
		outputPanel.setBorder(BorderFactory.createTitledBorder("Output"));
		outputPanel.add(outputTypePanel, BorderLayout.CENTER);
		outputPanel.add(outputFilePanel, BorderLayout.SOUTH);

		JPanel bottomButtons = new JPanel(new GridLayout(1, 2));
		bottomButtons.add(buttons[4]);
		bottomButtons.add(buttons[5]);

		progressLabel = new JLabel("");
		progressBar = new JProgressBar(SwingConstants.HORIZONTAL);
		JPanel progressPanel = new JPanel(new GridLayout(2, 1));
		progressPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
		progressPanel.add(progressLabel);
		progressPanel.add(progressBar);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(inputPanel, BorderLayout.CENTER);
		topPanel.add(threshPanel, BorderLayout.SOUTH);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(progressPanel, BorderLayout.CENTER);
		bottomPanel.add(bottomButtons, BorderLayout.SOUTH);

		fc = new JFileChooser();
		frame = new JFrame("VARD 2 Batch Process");
		frame.getContentPane().add(topPanel, BorderLayout.NORTH);
		frame.getContentPane().add(outputPanel, BorderLayout.CENTER);
		frame.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		// Closing the window ends the whole JVM, as the Exit button does.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.pack();
		frame.setLocation((SCREEN_SIZE.width / 2) - (frame.getWidth() / 2),
				(SCREEN_SIZE.height / 2) - (frame.getHeight() / 2));
		frame.setResizable(false);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		run();
	}

	/**
	 * The background thread shows a loading message through whichever listener Globals holds,
	 * builds the window, ends those messages and only then redirects later messages and exceptions
	 * to this screen. docModel is created after that.
	 */
	public static void run() {
		global = Globals.getInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				global.processingMessager.writeMessage("Loading user interface...");
				BatchScreen ui = new BatchScreen();
				ui.createGUI();
				global.processingMessager.finishMessages();
				global.processingMessager = ui;
				global.exceptionHandler = ui;
				docModel = new DocumentModel();

			}
		}).start();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Stays -1 when the source is none of the buttons, which matches no case, so the event is
		// ignored.
		int buttonNumber = -1;
		for (int i = 0; i < buttons.length; i++) {
			if (event.getSource().equals(buttons[i])) {
				buttonNumber = i;
				break;
			}
		}
		switch (buttonNumber) {
		case 0:
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			int returnVal = fc.showOpenDialog(frame);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File[] filesSelected = fc.getSelectedFiles();
				for (int selectedIndex = 0; selectedIndex < filesSelected.length; selectedIndex++) {
					// File.equals compares paths, so a file already listed is not added twice.
					if (!files.contains(filesSelected[selectedIndex])) {
						files.add(filesSelected[selectedIndex]);
					}
				}
			}
			fileList.setListData(files);
			break;
		case 1:
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(true);
			int directoryReturnVal = fc.showOpenDialog(frame);
			if (directoryReturnVal == JFileChooser.APPROVE_OPTION) {
				File[] directoriesSelected = fc.getSelectedFiles();
				for (int dirIndex = 0; dirIndex < directoriesSelected.length; dirIndex++) {
					// Only direct children are taken: subfolders are skipped, not searched, and a
					// null listing (not readable as a folder) is passed over.
					File[] filesFromFolder = directoriesSelected[dirIndex].listFiles();
					if (filesFromFolder == null) {
						continue;
					}
					for (int j = 0; j < filesFromFolder.length; j++) {
						if (!filesFromFolder[j].isDirectory()) {
							if (!files.contains(filesFromFolder[j])) {
								files.add(filesFromFolder[j]);
							}
						}
					}
				}
			}
			fileList.setListData(files);
			break;
		case 2:
			// Removal uses equals, so each selected entry removes its matching File from the
			// vector.
			Object[] selectedFiles = fileList.getSelectedValues();
			for (int selectedIndex = 0; selectedIndex < selectedFiles.length; selectedIndex++) {
				files.remove(selectedFiles[selectedIndex]);
			}
			fileList.setListData(files);
			break;
		case 3:
			files.removeAllElements();
			fileList.setListData(files);
			break;
		case 4:
			// The text field, not outputFolder, is what a run uses, so a typed path works as well
			// as one chosen with Browse.
			outputFolderString = outputFolderTF.getText();
			inputFinished = false;
			if (files.size() == 0) {
				displayError("Please provide atleast one file to process.");
				return;
			}
			if (outputFolderString.equals("")) {
				displayError("Please provide an output folder.");
				return;
			}
			setButtonsEnabled(false);

			// Runs on the Swing event thread every 50 ms and reads docModel anew each tick, so
			// after the worker replaces the model it shows the current file's progress.
			inputTimer = new Timer(50, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					progressBar.setMaximum(docModel.getHighestPosToRead());
					progressBar.setValue(docModel.getCurrentPosBeingRead());
					if (inputFinished) {
						inputTimer.stop();
						progressLabel.setText("Completed.");
						progressBar.setValue(0);
						setButtonsEnabled(true);
					}
				}
			});
			Thread thread = new Thread(new Runnable() {
				public void run() {
					Integer thresholdInt = (Integer) thresholdSpinner.getValue();
					Double threshold = thresholdInt.doubleValue();
					// With folder "/out" and threshold 50 this is "/out/varded(50%) stats.txt";
					// mkdirs also creates the output folder when it is missing.
					File statsFile = new File(
							outputFolderString + File.separator + "varded(" + thresholdInt + "%) stats.txt");
					PrintWriter statsWriter;
					try {
						statsFile.getParentFile().mkdirs();
						statsFile.createNewFile();
						statsWriter = new PrintWriter(new FileWriter(statsFile));
						statsWriter.println(
								"File\tTotal Words\tVariants Forms\tReplaced\tModern Forms\tUncommon words");
					} catch (IOException ex) {
						// On failure the run ends before any file is read, and the controls are
						// unlocked again.
						global.exceptionHandler.showException("An error occurred creating stats file.", ex);
						inputTimer.stop();
						progressLabel.setText("Error occurred creating stats file");
						progressBar.setValue(0);
						setButtonsEnabled(true);
						return;
					}
					int totalFiles = files.size();
					fileCounter = 0;
					// Thrown away for each file below so the output keeps only the part of its
					// path that lies below the shared folder.
					String commonFolder = getCommonFolderString();
					for (File file : files) {
						try {
							fileCounter++;
							// With common folder "/a", "/a/b/x.txt" becomes "/b/x.txt"; the
							// leading separator keeps the subfolder in the output path built from
							// this string.
							String fileString = file.getAbsolutePath().replaceFirst(commonFolder, "");
							String fileProgress = "Processing " + fileString + " (" + fileCounter + "/" + totalFiles
									+ ")";
							progressLabel.setText(fileProgress);
							docModel = new DocumentModel();
							Document d = new DefaultStyledDocument();
							JTextPane textPane = new JTextPane();
							// A case-sensitive name test: names ending in "rtf", with or without a
							// dot, are read as RTF and all others through StyledEditorKit.
							if (file.getName().endsWith("rtf")) {
								RTFEditorKit rek = new RTFEditorKit();
								try (FileInputStream in = new FileInputStream(file)) {
									rek.read(in, d, 0);
								}
								textPane.setDocument(d);
							} else {
								StyledEditorKit sek = new StyledEditorKit();
								try (FileInputStream in = new FileInputStream(file)) {
									sek.read(in, d, 0);
								}
								textPane.setDocument(d);
							}
							docModel.setDocument(textPane.getStyledDocument());
							progressLabel.setText(fileProgress + ": Evaluating words...");
							// From here the timer reflects reading of this file.
							inputTimer.start();
							docModel.readWords();

							progressLabel.setText(fileProgress + ": Finding replacements for variants...");
							docModel.getReplacements();
							// Spins without sleeping until the model reports that reading is done;
							// the variant pass below runs only after that.
							while (!docModel.isReadFinished()) {
								// Wait until reading finished
							}
							progressLabel.setText(fileProgress + ": Replacing variants...");
							// The spinner value as a double is passed as the threshold, and the
							// returned edit is executed at once on this model.
							docModel.getProcessAllVariantsEdit(threshold, false).execute();

							if (plainCheckBox.isSelected()) {
								progressLabel.setText(fileProgress + ": Writing text file.");
								// Indeterminate mode covers the save, which reports no position.
								progressBar.setIndeterminate(true);
								int dotIndex = file.getName().lastIndexOf('.');
								// Keeps the dot: "notes.txt" gives ".txt", and a name with no dot
								// gives an empty extension.
								String fileExt = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
								// For "/b/x.txt" at 50 this gives "/out/varded(50%)- Changes
								// Unmarked/b/x.txt - varded(50%).txt"; mkdirs then creates the
								// nested folders.
								File newFile = new File(outputFolderString + File.separator + "varded(" + thresholdInt
										+ "%)- Changes Unmarked" + fileString + " - varded(" + thresholdInt + "%)"
										+ fileExt);
								newFile.getParentFile().mkdirs();
								newFile.createNewFile();
								docModel.saveToFile(newFile);
								progressBar.setIndeterminate(false);
							}
							if (xmlCheckBox.isSelected()) {
								progressLabel.setText(fileProgress + ": Writing XML file.");
								// Built like the plain-text path but always ending "- Changes
								// Tagged.xml", whatever the input's extension.
								File newFile = new File(
										outputFolderString + File.separator + "varded(" + thresholdInt
												+ "%) - Changes Tagged" + fileString + " - varded(" + thresholdInt
												+ "%) - Changes Tagged.xml");
								newFile.getParentFile().mkdirs();
								newFile.createNewFile();
								docModel.exportToXML(newFile);
							}
							// One tab-separated row per file, under the header written above.
							statsWriter.println(file.getName() + "\t" + docModel.getStats());
						} catch (Exception e) {
							// The first failing file ends the whole run: rows already written are
							// kept by closing the writer, later files are skipped, and
							// inputFinished stays false, so the timer is stopped directly.
							statsWriter.close();
							global.exceptionHandler.showException("An error occurred reading file.", e);
							inputTimer.stop();
							progressLabel.setText("Error occurred reading file: " + file);
							progressBar.setValue(0);
							setButtonsEnabled(true);
							return;
						}
					}

					// Set after the loop; the timer notices it on its next tick, within about 50
					// ms, and unlocks the controls.
					inputFinished = true;
					statsWriter.close();
				}
			});
			thread.start();
			break;
		case 5:
			System.exit(0);
			break;
		case 6:
			// Picks a single folder through the save dialog and copies its path into the text
			// field that a run reads.
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setMultiSelectionEnabled(false);
			int saveReturnVal = fc.showSaveDialog(frame);
			if (saveReturnVal == JFileChooser.APPROVE_OPTION) {
				outputFolder = fc.getSelectedFile();
				outputFolderTF.setText(outputFolder.getPath());
			}
			break;
		}
	}

	/**
	 * Locks or unlocks every input control except Exit, so the program can still be closed during
	 * a run.
	 */
	private void setButtonsEnabled(boolean enabled) {

		buttons[0].setEnabled(enabled);
		buttons[1].setEnabled(enabled);
		buttons[2].setEnabled(enabled);
		buttons[3].setEnabled(enabled);
		buttons[4].setEnabled(enabled);
		buttons[6].setEnabled(enabled);
		thresholdSpinner.setEnabled(enabled);
		outputFolderTF.setEditable(enabled);
		xmlCheckBox.setEnabled(enabled);
		plainCheckBox.setEnabled(enabled);
	}

	@Override
	public void finishMessages() {
		progressLabel.setText("");
		setButtonsEnabled(true);
	}

	@Override
	public void writeMessage(String message) {
		setButtonsEnabled(false);
		progressLabel.setText(message);
	}

	public static void displayError(String message) {
		// The dialog is parented on MainScreen.frame, not on this screen's frame.
		JOptionPane.showMessageDialog(MainScreen.frame, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void showException(String message, Exception ex) {
		// Shows the caller's message, a blank line and the exception's own message, then prints
		// the stack trace.
		JOptionPane.showMessageDialog(MainScreen.frame, message + "\n\n" + ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		ex.printStackTrace();
	}

	/**
	 * Shortens the first file's folder one path component at a time until every listed path starts
	 * with it and a separator. Example: "/a/b/x" and "/a/c/y" give "/a", and "/d/a/x" and "/d/ab/y"
	 * give "/d". firstElement throws on an empty list.
	 */
	public String getCommonFolderString() {
		String latest = files.firstElement().getAbsolutePath();
		latest = latest.substring(0, latest.lastIndexOf(File.separator));
		for (File file : files) {
			String currentFileString = file.getAbsolutePath();
			while (!currentFileString.startsWith(latest + File.separator)) {
				// Paths on different top-level folders, such as "/a/x" and "/b/y", shorten to the
				// empty string, whose form with a separator, "/", starts every absolute Unix path.
				latest = latest.substring(0, latest.lastIndexOf(File.separator));
			}
		}
		// Quoted because the caller passes this string to replaceFirst as a regex.
		return Pattern.quote(latest);
	}
}
