/*
 * Builds a page with one check box stored under SpellCheck.ENABLED_KEY. The caller chooses the
 * default, which applies only while that key has no stored value.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.spell.SpellCheck;

/**
 * Whether text is checked for spelling as it is typed.
 */
public class SpellCheckPreference extends Preference {
	private static final long serialVersionUID = 1L;

	/** @param enabledByDefault whether checking is on while the user has not chosen. */
	public SpellCheckPreference(boolean enabledByDefault) {
		super("Preferences.SpellCheck");
		addCheckBox("Preferences.SpellCheckEnabled", SpellCheck.ENABLED_KEY, enabledByDefault);
		addFiller();
	}
}
