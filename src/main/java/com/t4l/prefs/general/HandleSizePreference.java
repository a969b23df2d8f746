/*
 * Builds a page with one spinner for KEY, defaulting to 8 and kept between 4 and 32.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * The size, in pixels, of the handles drawn around selected objects.
 */
public class HandleSizePreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final String KEY = "handles.size";

	public HandleSizePreference() {
		super("Preferences.HandleSize");
		addSpinner("Preferences.HandleSizePixels", KEY, 8, 4, 32);
		addFiller();
	}
}
