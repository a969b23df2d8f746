/*
 * Builds a page with one text field for the online library address under library.mediaServerURL;
 * its default points at a server on this machine.
 */
package com.t4l.prefs.general;

import java.awt.Frame;

import com.t4l.prefs.Preference;

/**
 * The address of the online media library. It is only a setting: by default a server on this
 * machine.
 */
public class OnlineLibraryPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public OnlineLibraryPreference(Frame frame) {
		super("Preferences.OnlineLibrary");
		addTextField("Preferences.OnlineLibraryURL", "library.mediaServerURL", "http://127.0.0.1:8765/media");
		addFiller();
	}
}
