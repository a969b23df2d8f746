/*
 * Builds the library settings page. It has a folder field for MiscIO.MEDIA_DIRECTORY_KEY and three
 * check boxes, all on by default, choosing which extra sources the library lists. The filler comes
 * after the rows.
 */
package com.t4l.prefs.general;

import java.awt.Frame;

import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;

/**
 * The program's media library: the folder holding it, and which extra folders the library shows.
 */
public class ApplicationLibraryPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public ApplicationLibraryPreference(Frame frame) {
		super("Preferences.ApplicationLibrary");
		addFolderField("Preferences.MediaFolder", MiscIO.MEDIA_DIRECTORY_KEY);
		addCheckBox("Preferences.ShowTransitions", "library.transitions", true);
		addCheckBox("Preferences.ShowIPhoto", "library.iphoto", true);
		addCheckBox("Preferences.ShowITunes", "library.itunes", true);
		addFiller();
	}
}
