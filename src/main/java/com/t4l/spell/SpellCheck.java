/*
 * Keeps one class-wide set of lowercased words that initialize fills and isCorrect reads, both
 * under the class lock. Before initialize has run, or when the list is missing or can't be read,
 * the set is empty and every word passes.
 */
package com.t4l.spell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.t4l.prefs.PreferenceManager;

/**
 * Spelling check against a word list: the file the "spell.dictionary" setting names, or the
 * system's /usr/share/dict/words. With no list, every word passes.
 */
public class SpellCheck {
	/** The setting holding whether spelling is checked. */
	public static final String ENABLED_KEY = "spellcheck.enabled";

	private static final Set<String> words = new HashSet<String>();

	private SpellCheck() {
	}

	/** Loads the word list. */
	public static synchronized void initialize() {
		String path = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString("spell.dictionary", null);
		File f = new File(path != null ? path : "/usr/share/dict/words");
		// Cleared before the checks, so a failed reload turns checking off instead of keeping the
		// old list.
		words.clear();
		if (!f.isFile()) {
			System.out.println("SpellCheck: no word list at " + f);
			return;
		}
		try {
			for (String w : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				// Trimmed and lowercased with the root locale to match isCorrect; a blank line
				// adds the empty string.
				words.add(w.trim().toLowerCase(Locale.ROOT));
			}
		} catch (IOException e) {
			System.err.println("SpellCheck: could not read " + f + ": " + e);
		}
	}

	/** Whether a word is spelled right: it is in the list, or checking is off or has no list. */
	public static synchronized boolean isCorrect(String word) {
		// A missing enabled setting counts as true, and without roaming preferences the setting is
		// not read at all. The word is not trimmed here, so surrounding spaces make it fail.
		if (words.isEmpty() || (PreferenceManager.roaming != null && !PreferenceManager.roaming.getBoolean(ENABLED_KEY, true))) return true;
		return words.contains(word.toLowerCase(Locale.ROOT));
	}
}
