/*
 * Builds a LocalizedString from the key, registers with the default Strings and sets its text at
 * once. updateLocale ignores its Locale argument and re-reads the text.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JCheckBox;

import com.t4l.util.Strings;

/** A check box showing the text of a key in the current language. */
public class LocalizedCheckBox extends JCheckBox implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString text;

	public LocalizedCheckBox(String key) {
		text = new LocalizedString.Basic(key);
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		setText(text.getLocalizedText());
	}
}
