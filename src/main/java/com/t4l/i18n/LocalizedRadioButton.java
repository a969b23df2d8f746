/*
 * Keeps a LocalizedString for its key and rewrites the radio button's text from it at
 * construction. It does so again whenever the default Strings, with which it registers, calls
 * updateLocale.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JRadioButton;

import com.t4l.util.Strings;

/** A radio button showing the text of a key in the current language. */
public class LocalizedRadioButton extends JRadioButton implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString text;

	public LocalizedRadioButton(String key) {
		text = new LocalizedString.Basic(key);
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		setText(text.getLocalizedText());
	}
}
