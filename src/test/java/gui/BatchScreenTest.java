/*
 * Drives the batch program end to end through its Swing window. start writes a small tree of text
 * and RTF files into a temporary folder, launches main and waits for its frame. The helpers find
 * components by type and label, click buttons on the event thread and poll with waitFor until the
 * window reaches the expected state. The tests run in a fixed order and share the frame, its file
 * list and output field: the first leaves the output folder set and the list empty, the second
 * fills and processes it, and the last ends the program.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the batch window, started as main starts it, through its controls. Needs a display
 * (xvfb-run).
 */
@TestMethodOrder(OrderAnnotation.class)
class BatchScreenTest {

	@TempDir
	static File dir;
	static File x, y, w;
	static Frame frame;

	@BeforeAll
	static void start() throws Exception {
		// sub holds z.txt, which adding folder a leaves out: the list after that add expects only
		// w to be new.
		new File(dir, "d (1)/a/sub").mkdirs();
		new File(dir, "d (1)/ab").mkdirs();
		// Five words, since "&" has no letter: Vertue, onely and sayd are variants, the and vert
		// modern, vert of the rarest class, giving the stats 5, 3, 3, 2, 1.
		x = write("d (1)/a/x.txt", "Vertue & onely sayd the vert.");
		y = write("d (1)/ab/y.rtf", "{\\rtf1 {\\b Vertue} onely sayd the vert.\\par}");
		w = write("d (1)/a/w.txt", "the");
		write("d (1)/a/sub/z.txt", "the");
		BatchScreen.main(new String[0]);
		// main shows its frame asynchronously, so the test polls until a showing JFrame exists.
		frame = waitFor(() -> Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElse(null));
	}

	static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	static <T> T waitFor(Supplier<T> found) throws InterruptedException {
		// 400 tries of 50 ms give about twenty seconds before the test fails.
		for (int i = 0; i < 400; i++) {
			T value = found.get();
			// Boolean.FALSE counts as not yet, so a condition such as a list comparison can be
			// awaited as well as a lookup that gives null.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	static JButton button(Component root, String text) {
		return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static void click(String text) {
		// invokeLater, since a button that opens a modal dialog would block an invokeAndWait
		// caller until the dialog closed.
		SwingUtilities.invokeLater(() -> button(frame, text).doClick());
	}

	static Window dialog() throws InterruptedException {
		return waitFor(() -> Arrays.stream(Window.getWindows()).filter(d -> d instanceof JDialog && d.isShowing())
				.findFirst().orElse(null));
	}

	/** Types the files' paths into the chooser that the button opened and approves them. */
	static void choose(String button, File... files) throws Exception {
		click(button);
		JFileChooser chooser = all(dialog(), JFileChooser.class).get(0);
		StringBuilder names = new StringBuilder();
		for (File file : files) {
			// For several files each path is quoted and preceded by a space, the multi-selection
			// form of the name field; a single path goes in bare. The trim on 608 drops the
			// leading space.
			names.append(files.length > 1 ? " \"" + file + "\"" : file.getPath());
		}
		SwingUtilities.invokeAndWait(() -> {
			all(chooser, JTextField.class).get(0).setText(names.toString().trim());
			// The approve button's label comes from the chooser's UI, so one lookup serves both
			// the file and the folder choosers.
			button(chooser, chooser.getUI().getApproveButtonText(chooser)).doClick();
		});
	}

	static String error(String button) throws Exception {
		click(button);
		Window dialog = dialog();
		String message = (String) all(dialog, JOptionPane.class).get(0).getMessage();
		SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
		return message;
	}

	static List<File> listed() {
		JList<?> list = all(frame, JList.class).get(0);
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			files.add((File) list.getModel().getElementAt(i));
		}
		return files;
	}

	static JTextField outputField() {
		// The output field is told apart from the frame's other text fields by its 20 columns.
		return all(frame, JTextField.class).stream().filter(f -> f.getColumns() == 20).findFirst().get();
	}

	@Test
	@Order(1)
	void listControlsAndBrowse() throws Exception {
		// With the list empty, processing stops at this message before the output folder is
		// checked.
		assertEquals("Please provide atleast one file to process.", error("Process listed file(s)"));
		choose("Add file(s)", x);
		// x is added a second time, yet the wait below expects it once in the list.
		choose("Add file(s)", x, y);
		waitFor(() -> listed().equals(Arrays.asList(x, y)));
		choose("Add folder(s)", new File(dir, "d (1)/a"));
		waitFor(() -> listed().equals(Arrays.asList(x, y, w)));
		// Selecting index 0 and removing it takes x out, leaving y and w.
		SwingUtilities.invokeAndWait(() -> all(frame, JList.class).get(0).setSelectedIndex(0));
		click("Remove selected file(s)");
		waitFor(() -> listed().size() == 2);
		// The list is no longer empty, so the missing output folder gives the second message.
		assertEquals("Please provide an output folder.", error("Process listed file(s)"));
		click("Clear list");
		waitFor(() -> listed().isEmpty());
		choose("Browse", new File(dir, "out"));
		waitFor(() -> outputField().getText().equals(new File(dir, "out").getPath()));
	}

	/** Processes the listed files at the threshold and gives the stats file's text. */
	static String process(int threshold) throws Exception {
		SwingUtilities.invokeAndWait(() -> all(frame, JSpinner.class).get(0).setValue(threshold));
		click("Process listed file(s)");
		// Header plus one line per listed file: three lines mean both files were counted; the
		// enabled button then shows the run has finished.
		String stats = "varded(" + threshold + "%) stats.txt";
		waitFor(() -> read(stats).split("\n").length == 3);
		waitFor(() -> button(frame, "Process listed file(s)").isEnabled());
		return read(stats);
	}

	static String read(String name) {
		try {
			return Files.readString(new File(dir, "out/" + name).toPath());
		} catch (IOException e) {
			// A missing file reads as empty so waitFor keeps polling.
			return "";
		}
	}

	@Test
	@Order(2)
	void processWritesChangedCopiesXmlAndStats() throws Exception {
		choose("Add file(s)", x, y);
		waitFor(() -> listed().size() == 2);
		// Every check box is selected so each kind of output is written.
		SwingUtilities.invokeAndWait(() -> all(frame, JCheckBox.class).forEach(box -> box.setSelected(true)));

		assertEquals("File\tTotal Words\tVariants Forms\tReplaced\tModern Forms\tUncommon words\n"
				+ "x.txt\t5\t3\t3\t2\t1\ny.rtf\t5\t3\t3\t2\t1\n", process(50));
		assertEquals("Virtue & only said the vert.",
				read("varded(50%)- Changes Unmarked/a/x.txt - varded(50%).txt"));
		assertTrue(read("varded(50%) - Changes Tagged/a/x.txt - varded(50%) - Changes Tagged.xml")
				.endsWith("<text><normalised orig=\"Vertue\">Virtue</normalised> &amp; <normalised orig=\"onely\">"
						+ "only</normalised> <normalised orig=\"sayd\">said</normalised> the vert.</text>"));
		DefaultStyledDocument rtf = new DefaultStyledDocument();
		new RTFEditorKit().read(new FileInputStream(
				new File(dir, "out/varded(50%)- Changes Unmarked/ab/y.rtf - varded(50%).rtf")), rtf, 0);
		assertTrue(rtf.getText(0, rtf.getLength()).startsWith("Virtue only said the vert.\n"));
		// Character 0 lies in "Virtue", which keeps the bold of the "Vertue" it replaced;
		// character 8 lies in "only", written without bold.
		assertTrue(StyleConstants.isBold(rtf.getCharacterElement(0).getAttributes()));
		assertTrue(!StyleConstants.isBold(rtf.getCharacterElement(8).getAttributes()));

		// At 100% no candidate reaches the threshold, so nothing is replaced and x.txt is copied
		// unchanged.
		assertTrue(process(100).endsWith("x.txt\t5\t3\t0\t2\t1\ny.rtf\t5\t3\t0\t2\t1\n"));
		assertEquals("Vertue & onely sayd the vert.",
				read("varded(100%)- Changes Unmarked/a/x.txt - varded(100%).txt"));
	}

	@Test
	@Order(3)
	@SuppressWarnings("removal")
	void exitEndsTheProgram() throws Exception {
		List<Integer> statuses = new ArrayList<Integer>();
		// The manager turns System.exit into a SecurityException after recording its status;
		// invokeAndWait hands that on wrapped in an InvocationTargetException.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				statuses.add(status);
				throw new SecurityException("exit");
			}

			public void checkPermission(Permission permission) {
			}
		});
		try {
			assertThrows(InvocationTargetException.class,
					() -> SwingUtilities.invokeAndWait(() -> button(frame, "Exit").doClick()));
		} finally {
			// Removed in finally so the JVM can exit normally after the tests.
			System.setSecurityManager(null);
		}
		assertEquals(Arrays.asList(0), statuses);
	}
}
