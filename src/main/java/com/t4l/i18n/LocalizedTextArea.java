/*
 * Fills the text area with a key's current text at construction. Each updateLocale call from the
 * default Strings replaces the whole content with that text.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JTextArea;

import com.t4l.util.Strings;

/** A text area showing the text of a key in the current language. */
public class LocalizedTextArea extends JTextArea implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString text;

	public LocalizedTextArea(String key) {
		text = new LocalizedString.Basic(key);
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		setText(text.getLocalizedText());
	}
}
