/*
 * Builds a page choosing the default font family from the fonts installed on this machine, each
 * listed by its own name, with the program's default font family as the initial choice. It also
 * has a size spinner from 6 to 200, defaulting to 24.
 */
package com.t4l.prefs.general;

import java.awt.GraphicsEnvironment;

import com.t4l.awt.FontUtilities;
import com.t4l.prefs.Preference;

/**
 * The font and size of new text boxes.
 */
public class TextBoxPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public TextBoxPreference() {
		super("Preferences.TextBox");
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		addChoice("Preferences.TextBoxFont", "textbox.font.default", FontUtilities.defaultFont().getFamily(), families, families);
		addSpinner("Preferences.TextBoxFontSize", "textbox.fontsize.default", 24, 6, 200);
		addFiller();
	}
}
