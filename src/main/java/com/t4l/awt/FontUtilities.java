/*
 * Picks the font for new text on the first call and keeps it.
 */
package com.t4l.awt;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

/** Font helpers. */
public class FontUtilities {
	private static Font defaultFont;

	/** The font new text starts in: Arial when installed, otherwise the logical sans-serif font. */
	public static synchronized Font defaultFont() {
		if (defaultFont == null) {
			// The list of every font family is fetched only once; the 24-point result is reused
			// afterwards.
			List<String> names = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
			defaultFont = new Font(names.contains("Arial") ? "Arial" : Font.SANS_SERIF, Font.PLAIN, 24);
		}
		return defaultFont;
	}
}
