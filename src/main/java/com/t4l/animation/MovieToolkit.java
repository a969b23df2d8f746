package com.t4l.animation;

/**
 * The kinds of movie export settings.
 */
public interface MovieToolkit {
	/** How the movie's compression settings are chosen. */
	public static enum ExportType {
		/** Whatever the program uses when nothing else is asked for (the user's choice). */
		DEFAULT,
		/** The settings the user last chose. */
		USER_CHOICE
	}
}
