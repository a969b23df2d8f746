/*
 * Builds a page with one spinner for KEY, defaulting to 50 and kept between 1 and 1000.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * How many steps can be undone.
 */
public class UndoLimitPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final String KEY = "undo.limit";

	public UndoLimitPreference() {
		super("Preferences.UndoLimit");
		addSpinner("Preferences.UndoLimitSteps", KEY, 50, 1, 1000);
		addFiller();
	}
}
