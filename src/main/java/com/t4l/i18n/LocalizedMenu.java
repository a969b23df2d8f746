/*
 * Registers with the default Strings and refreshes its JMenu text from the key's LocalizedString
 * at construction and on every updateLocale call, ignoring the Locale argument.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JMenu;

import com.t4l.util.Strings;

/** A menu showing the text of a key in the current language. */
public class LocalizedMenu extends JMenu implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString text;

	public LocalizedMenu(String key) {
		text = new LocalizedString.Basic(key);
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		setText(text.getLocalizedText());
	}
}
