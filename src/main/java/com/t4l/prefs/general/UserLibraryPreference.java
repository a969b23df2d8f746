/*
 * Builds a page with one folder field stored under library.user.directory; no default value is
 * given here.
 */
package com.t4l.prefs.general;

import java.awt.Frame;

import com.t4l.prefs.Preference;

/**
 * The user's own library folder.
 */
public class UserLibraryPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public UserLibraryPreference(Frame frame) {
		super("Preferences.UserLibrary");
		addFolderField("Preferences.UserLibraryFolder", "library.user.directory");
		addFiller();
	}
}
