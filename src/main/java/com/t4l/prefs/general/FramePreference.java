/*
 * Builds a page with one colour chooser for the frame background, white by default. The key and
 * default are public constants, so other code can read the setting with the same values.
 */
package com.t4l.prefs.general;

import java.awt.Color;

import com.t4l.prefs.Preference;

/**
 * The background colour of new frames.
 */
public class FramePreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;
	public static final String BACKGROUND_COLOR_KEY = "Frames.frameBackgroundColor";

	public FramePreference() {
		super("Preferences.Frame");
		addColor("Preferences.FrameBackground", BACKGROUND_COLOR_KEY, BACKGROUND_COLOR_DEFAULT);
		addFiller();
	}
}
