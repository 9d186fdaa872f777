package doc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import globals.Globals;

import javax.swing.text.DefaultStyledDocument;

import org.junit.jupiter.api.Test;

class DocumentModelTest {

	/** Runs the model over the text as the batch does and gives the text after the edit, then the stats. */
	private static String process(String text, double threshold) throws Exception {
		DocumentModel model = new DocumentModel();
		DefaultStyledDocument document = new DefaultStyledDocument();
		document.insertString(0, text, null);
		model.setDocument(document);
		model.readWords();
		model.getReplacements();
		model.getProcessAllVariantsEdit(threshold, false).execute();
		return document.getText(0, document.getLength()) + " | " + model.getStats();
	}

	@Test
	void wordsAreModernAsWrittenOrInLowerCaseAndKeepInnerApostrophes() throws Exception {
		// "sayd'" is a variant without its apostrophe; "The" is modern in lower case, "London" as
		// written, and "vert" is of the rarest class.
		assertEquals("The said' Don't London o'clock vert | 6\t1\t1\t5\t1",
				process("The sayd' Don't London o'clock vert", 50));
	}

	@Test
	void bestCandidateIsNearestThenMostFrequentAndReplacesFromItsConfidence() throws Exception {
		// "sad" and "said" are both one edit from "sayd": the more frequent "said" wins, at 75%.
		assertEquals("said | 1\t1\t1\t0\t0", process("sayd", 75));
		assertEquals("sayd | 1\t1\t0\t0\t0", process("sayd", 76));
		assertEquals("Virtue | 1\t1\t1\t0\t0", process("Vertue", 83));
		assertEquals("Vertue | 1\t1\t0\t0\t0", process("Vertue", 100));
	}

	@Test
	void soundexCodeLengthIsReadAtEachSearch() throws Exception {
		try {
			assertEquals("majestic", process("majestie", 0).split(" ")[0]);
			Globals.getInstance().setSoundexCodeLength(6);
			assertEquals("majesty", process("majestie", 0).split(" ")[0]);
		} finally {
			Globals.getInstance().setSoundexCodeLength(4);
		}
	}
}
