/*
 * Builds a page that chooses between the names of the Mode constants. The stored text is
 * Mode.name(), so Mode.valueOf turns it back into a constant, and renaming a constant stops saved
 * values from matching. The second array gives each option's label key.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * Whether library panels show items as icons or as a list.
 */
public class LibraryViewPreference extends Preference {
	private static final long serialVersionUID = 1L;

	/** How library items are shown. */
	public enum Mode {
		icon, list
	}

	public static final String KEY = "library.view";

	public LibraryViewPreference() {
		super("Preferences.LibraryView");
		addChoice("Preferences.LibraryViewMode", KEY, Mode.icon.name(), new String[] { Mode.icon.name(), Mode.list.name() },
				new Object[] { "Preferences.LibraryViewIcons", "Preferences.LibraryViewList" });
		addFiller();
	}
}
