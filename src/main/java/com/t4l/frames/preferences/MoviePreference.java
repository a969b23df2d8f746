/*
 * Builds a preferences panel with a shape choice plus width and height spinners for each shape,
 * and offers static lookups that read those settings back from the roaming manager. The panel and
 * the lookups both build their keys through key(), so a field and its lookup always use the same
 * key.
 */
package com.t4l.frames.preferences;

import java.awt.Dimension;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

/**
 * The shape and size of new animations: standard (4:3) or widescreen (16:9), each with a width
 * and height that can be changed.
 */
public class MoviePreference extends Preference {
	private static final long serialVersionUID = 1L;

	/** The shapes a new animation can have. */
	public enum DocumentSize {
		STANDARD(640, 480), WIDESCREEN(854, 480);

		final int width, height;

		DocumentSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** The setting holding the shape of new animations. */
	public static final String SIZE_KEY = "movie.documentSize";

	public MoviePreference() {
		super("Preferences.Movie");
		addChoice("Preferences.MovieShape", SIZE_KEY, DocumentSize.STANDARD.name(),
				new String[] { DocumentSize.STANDARD.name(), DocumentSize.WIDESCREEN.name() },
				new Object[] { "Preferences.MovieStandard", "Preferences.MovieWidescreen" });
		for (DocumentSize s : DocumentSize.values()) {
			// The spinners are generated for each enum value, so adding a shape adds its two
			// fields; sizes are limited to 16 through 4096.
			addSpinner("Preferences.Movie" + s.name() + "Width", key(s, "width"), s.width, 16, 4096);
			addSpinner("Preferences.Movie" + s.name() + "Height", key(s, "height"), s.height, 16, 4096);
		}
		addFiller();
	}

	private static String key(DocumentSize s, String side) {
		// For example, WIDESCREEN and "width" give "movie.widescreen.width".
		return "movie." + s.name().toLowerCase() + "." + side;
	}

	/** The size of a new animation of the given shape. */
	public static Dimension getDefaultDimension(DocumentSize s) {
		PreferenceManager p = PreferenceManager.roaming;
		// Without a roaming manager, the enum's built-in size is returned, e.g. 854 by 480 for
		// WIDESCREEN.
		if (p == null) return new Dimension(s.width, s.height);
		return new Dimension(p.getInt(key(s, "width"), s.width), p.getInt(key(s, "height"), s.height));
	}

	/** The size of a new animation of the chosen shape. */
	public static Dimension getDefaultDocumentDimension() {
		String name = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(SIZE_KEY, null);
		// A missing manager, a missing setting or an unrecognised name all leave STANDARD, so the
		// shape passed on is never null.
		DocumentSize s = DocumentSize.STANDARD;
		for (DocumentSize d : DocumentSize.values()) {
			if (d.name().equals(name)) s = d;
		}
		return getDefaultDimension(s);
	}
}
