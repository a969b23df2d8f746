/*
 * Builds a language chooser from English plus the language of every available locale that has a
 * strings_<language>.properties resource next to Strings. The TreeSet removes duplicate tags and
 * sorts them, and locales keeps the same order as the combo rows. load selects the row for the
 * current language. save stores the selected tag and switches the running program only when the
 * language changed.
 */
package com.t4l.prefs.general;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JComboBox;

import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/**
 * The language of the program, chosen among those it has text for. Saving switches the program to
 * it at once.
 */
public class LocalePreference extends Preference {
	private static final long serialVersionUID = 1L;

	/** The setting holding the language tag, such as "en" or "es". */
	public static final String KEY = "locale";

	private final List<Locale> locales = new ArrayList<Locale>();
	private final JComboBox<String> combo = new JComboBox<String>();

	public LocalePreference() {
		super("Preferences.Locale");
		TreeSet<String> tags = new TreeSet<String>();
		tags.add("en");
		for (Locale l : Locale.getAvailableLocales()) {
			// Many locales share one language, such as en_US and en_GB, and the set keeps a single
			// tag for each language.
			if (l.getLanguage().length() > 0 && Strings.class.getResource("/strings_" + l.getLanguage() + ".properties") != null) tags.add(l.getLanguage());
		}
		for (String tag : tags) {
			Locale l = Locale.forLanguageTag(tag);
			locales.add(l);
			// Each language is named in its own language; for example, "es" shows as "español".
			combo.addItem(l.getDisplayLanguage(l));
		}
		addRow("Preferences.Language", combo);
		addFiller();
	}

	@Override
	public void load() {
		super.load();
		String tag = Strings.GetLocale().getLanguage();
		for (int i = 0; i < locales.size(); i++) {
			// If the current language has no row, the selection stays as it was.
			if (locales.get(i).getLanguage().equals(tag)) combo.setSelectedIndex(i);
		}
	}

	@Override
	public void save() {
		super.save();
		int i = combo.getSelectedIndex();
		// The index is -1 when nothing is selected, and then nothing is stored.
		if (i < 0) return;
		Locale l = locales.get(i);
		// This needs PreferenceManager.initialize to have run, since roaming is used directly.
		PreferenceManager.roaming.setString(KEY, l.toLanguageTag());
		if (!l.getLanguage().equals(Strings.GetLocale().getLanguage())) MiscFileDialog.updateLocale(l);
	}
}
