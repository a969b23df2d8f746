/*
 * Sets its text from a LocalizedString at construction and again on each updateLocale call from
 * the default Strings, with which it registers.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JLabel;

import com.t4l.util.Strings;

/** A label showing the text of a key in the current language. */
public class LocalizedLabel extends JLabel implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString text;

	public LocalizedLabel(String key) {
		this(new LocalizedString.Basic(key));
	}

	public LocalizedLabel(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key));
	}

	public LocalizedLabel(LocalizedString text) {
		this.text = text;
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		// A null LocalizedString leaves the label's current text as it is.
		if (text != null) setText(text.getLocalizedText());
	}
}
