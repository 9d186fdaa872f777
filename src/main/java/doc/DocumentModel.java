package doc;

import globals.Globals;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import morfologik.stemming.Dictionary;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * One document: finds its words, tells modern forms from spelling variants against the modern
 * English dictionary, finds the best replacement for each variant and writes the result.
 */
public class DocumentModel {

	private static final String DICTIONARY = "/org/languagetool/resource/en/hunspell/en_GB.dict";
	private static final char RAREST = 'A';
	/** The Soundex digit of each letter from A to Z, 0 for a letter left uncoded. */
	private static final String SOUNDEX_DIGITS = "01230120022455012623010202";
	/** Each dictionary word with its frequency class, from A (rarest) to W. */
	private static Map<String, Character> dictionary;
	/** The dictionary's lower-case words by Soundex code, one map for each code length used. */
	private static Map<Integer, Map<String, List<String>>> soundexIndex = new HashMap<Integer, Map<String, List<String>>>();

	private StyledDocument document;
	private List<Word> words = new ArrayList<Word>();
	/** The best candidate for each distinct variant, in lower case. */
	private Map<String, Candidate> replacements = new HashMap<String, Candidate>();
	/** Each replaced word, in document order, where it stands after the edit. */
	private List<Word> replaced = new ArrayList<Word>();
	private volatile int highestPosToRead = 0;
	private volatile int currentPosBeingRead = 0;
	private volatile boolean readFinished = false;
	private int variants = 0;
	private int modern = 0;
	private int uncommon = 0;

	public DocumentModel() {
		loadDictionary();
	}

	private static synchronized void loadDictionary() {
		if (dictionary != null) {
			return;
		}
		try {
			Map<String, Character> entries = new HashMap<String, Character>();
			for (ByteBuffer entry : Dictionary.read(DocumentModel.class.getResource(DICTIONARY)).fsa) {
				String line = new String(entry.array(), entry.position(), entry.remaining(), StandardCharsets.UTF_8);
				int separator = line.lastIndexOf('_');
				entries.put(line.substring(0, separator), line.charAt(separator + 1));
			}
			dictionary = entries;
		} catch (Exception e) {
			Globals.getInstance().exceptionHandler.showException("An error occurred loading the dictionary.", e);
		}
	}

	public void setDocument(StyledDocument document) {
		this.document = document;
	}

	/**
	 * Walks the document's words, counting each as a modern form or a variant.
	 */
	public void readWords() throws BadLocationException {
		highestPosToRead = document.getLength();
		String text = document.getText(0, highestPosToRead);
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			currentPosBeingRead = i;
			char c = i < text.length() ? text.charAt(i) : ' ';
			boolean inWord = Character.isLetter(c) || (c == '\'' && start >= 0 && i + 1 < text.length()
					&& Character.isLetter(text.charAt(i + 1)));
			if (inWord && start < 0) {
				start = i;
			} else if (!inWord && start >= 0) {
				addWord(new Word(start, text.substring(start, i), null));
				start = -1;
			}
		}
		readFinished = true;
	}

	private void addWord(Word word) {
		words.add(word);
		Character frequency = getFrequency(word.text);
		if (frequency == null) {
			variants++;
		} else {
			modern++;
			if (frequency == RAREST) {
				uncommon++;
			}
		}
	}

	/**
	 * The frequency class of the word as written or in lower case; null for a variant.
	 */
	private static Character getFrequency(String word) {
		Character frequency = dictionary.get(word);
		return frequency != null ? frequency : dictionary.get(word.toLowerCase());
	}

	/**
	 * Finds, for each distinct variant, the nearest dictionary word among those with the same
	 * Soundex code, a tie going to the more frequent word.
	 */
	public void getReplacements() {
		int length = Globals.getInstance().getSoundexCodeLength();
		Map<String, List<String>> index = getSoundexIndex(length);
		LevenshteinDistance levenshtein = LevenshteinDistance.getDefaultInstance();
		for (Word word : words) {
			String variant = word.text.toLowerCase();
			if (getFrequency(word.text) != null || replacements.containsKey(variant)) {
				continue;
			}
			Candidate best = null;
			for (String candidate : index.getOrDefault(soundex(variant, length), new ArrayList<String>())) {
				int distance = levenshtein.apply(variant, candidate);
				if (best == null || distance < best.distance || (distance == best.distance
						&& dictionary.get(candidate) > dictionary.get(best.word))) {
					best = new Candidate(candidate, distance,
							100 * (1 - (double) distance / Math.max(variant.length(), candidate.length())));
				}
			}
			replacements.put(variant, best);
		}
	}

	private static synchronized Map<String, List<String>> getSoundexIndex(int length) {
		Map<String, List<String>> index = soundexIndex.get(length);
		if (index == null) {
			index = new HashMap<String, List<String>>();
			for (String word : dictionary.keySet()) {
				if (!word.equals(word.toLowerCase())) {
					continue;
				}
				String code = soundex(word, length);
				if (!code.isEmpty()) {
					index.computeIfAbsent(code, k -> new ArrayList<String>()).add(word);
				}
			}
			soundexIndex.put(length, index);
		}
		return index;
	}

	/**
	 * The first letter, then the codes of the following letters, a run of one code written once,
	 * padded with 0 or cut to the length. Gives "" for a word without letters.
	 */
	private static String soundex(String word, int length) {
		String letters = word.toUpperCase().replaceAll("[^A-Z]", "");
		if (letters.isEmpty()) {
			return "";
		}
		StringBuilder code = new StringBuilder(letters.substring(0, 1));
		char previous = SOUNDEX_DIGITS.charAt(letters.charAt(0) - 'A');
		for (int i = 1; i < letters.length() && code.length() < length; i++) {
			char digit = SOUNDEX_DIGITS.charAt(letters.charAt(i) - 'A');
			if (digit != '0' && digit != previous) {
				code.append(digit);
			}
			previous = digit;
		}
		while (code.length() < length) {
			code.append('0');
		}
		return code.toString();
	}

	/**
	 * Replaces each variant whose best candidate's confidence reaches the threshold, keeping the
	 * text's attributes and a capital first letter; when marked, replaced words are also
	 * highlighted.
	 */
	public Edit getProcessAllVariantsEdit(final double threshold, final boolean marked) {
		return new Edit() {
			public void execute() {
				int shift = 0;
				for (Word word : words) {
					Candidate best = replacements.get(word.text.toLowerCase());
					if (best == null || best.confidence < threshold) {
						continue;
					}
					String replacement = best.word;
					if (Character.isUpperCase(word.text.charAt(0))) {
						replacement = Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
					}
					int start = word.start + shift;
					SimpleAttributeSet attributes = new SimpleAttributeSet(
							document.getCharacterElement(start).getAttributes());
					if (marked) {
						StyleConstants.setBackground(attributes, Color.YELLOW);
					}
					try {
						document.remove(start, word.text.length());
						document.insertString(start, replacement, attributes);
					} catch (BadLocationException e) {
						Globals.getInstance().exceptionHandler.showException("An error occurred replacing a variant.", e);
						return;
					}
					replaced.add(new Word(start, replacement, word.text));
					shift += replacement.length() - word.text.length();
				}
			}
		};
	}

	/**
	 * Writes the document as RTF when the file's name ends with "rtf", as plain text otherwise.
	 */
	public void saveToFile(File file) throws IOException, BadLocationException {
		EditorKit kit = file.getName().endsWith("rtf") ? new RTFEditorKit() : new StyledEditorKit();
		try (OutputStream out = new FileOutputStream(file)) {
			kit.write(out, document, 0, document.getLength());
		}
	}

	/**
	 * Writes the text under the root element "text", each replaced word as
	 * &lt;normalised orig="ORIGINAL"&gt;REPLACEMENT&lt;/normalised&gt;.
	 */
	public void exportToXML(File file) throws IOException, BadLocationException, XMLStreamException {
		String text = document.getText(0, document.getLength());
		try (OutputStream out = new FileOutputStream(file)) {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("text");
			int written = 0;
			for (Word word : replaced) {
				xml.writeCharacters(text.substring(written, word.start));
				xml.writeStartElement("normalised");
				xml.writeAttribute("orig", word.original);
				xml.writeCharacters(word.text);
				xml.writeEndElement();
				written = word.start + word.text.length();
			}
			xml.writeCharacters(text.substring(written));
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		}
	}

	/**
	 * All words, variant forms, variants replaced, modern forms and modern forms of the rarest
	 * frequency class, tab-separated.
	 */
	public String getStats() {
		return words.size() + "\t" + variants + "\t" + replaced.size() + "\t" + modern + "\t" + uncommon;
	}

	public boolean isReadFinished() {
		return readFinished;
	}

	public int getHighestPosToRead() {
		return highestPosToRead;
	}

	public int getCurrentPosBeingRead() {
		return currentPosBeingRead;
	}

	private static class Word {
		final int start;
		final String text;
		/** The variant this word replaced, or null. */
		final String original;

		Word(int start, String text, String original) {
			this.start = start;
			this.text = text;
			this.original = original;
		}
	}

	private static class Candidate {
		final String word;
		final int distance;
		final double confidence;

		Candidate(String word, int distance, double confidence) {
			this.word = word;
			this.distance = distance;
			this.confidence = confidence;
		}
	}
}
