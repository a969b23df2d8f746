/*
 * Builds a page choosing the margin unit. The stored text is "inch" or "cm" under prefPrintUnit,
 * and the second array gives each option's label key.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * The unit print margins are shown in.
 */
public class PrintHandlingPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public PrintHandlingPreference() {
		super("Preferences.PrintHandling");
		addChoice("Preferences.PrintUnit", "prefPrintUnit", "inch", new String[] { "inch", "cm" },
				new Object[] { "Preferences.Inches", "Preferences.Centimeters" });
		addFiller();
	}
}
