/*
 * Builds a page with one check box, off by default, stored under the public KEY so other code can
 * read the same setting.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * Whether dialogs use a larger font.
 */
public class LargerDialogFontSizePreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final String KEY = "dialogs.largerFont";

	public LargerDialogFontSizePreference() {
		super("Preferences.LargerDialogFontSize");
		addCheckBox("Preferences.LargerDialogFont", KEY, false);
		addFiller();
	}
}
