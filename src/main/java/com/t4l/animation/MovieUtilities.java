/*
 * Keeps a static map from lower-case format names to exporter constructors, filled on first use.
 * Each listed class must subclass AnimationExporter and have a constructor taking an
 * ApplicationFrame and a Hashtable. A throwaway instance built with null arguments reports its
 * formats. All methods synchronize on the class, so loading happens once even with several
 * callers.
 */
package com.t4l.animation;

import com.t4l.animation.export.AnimationExporter;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The movie exporters: loaded by class name from the "movieExporters" preference (a
 * space-separated list), each registered for the formats it writes.
 */
public class MovieUtilities {
	private static final Map<String, Constructor<? extends AnimationExporter>> exporters = new LinkedHashMap<String, Constructor<? extends AnimationExporter>>();
	private static boolean initialized = false;

	/** Loads the exporters once; one that fails to load is reported and skipped. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		// Set first, so the load runs only once even if parts of it fail.
		initialized = true;
		String names = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString("movieExporters", null);
		// With no preferences or no setting, only the built-in exporter is loaded.
		if (names == null)
			names = "com.t4l.animation.export.BricAnimationExporter";
		for (String name : names.trim().split("\\s+")) {
			try {
				Constructor<? extends AnimationExporter> c = Class.forName(name).asSubclass(AnimationExporter.class)
						.getConstructor(ApplicationFrame.class, Hashtable.class);
				for (String format : c.newInstance(null, null).getExportFormats())
					if (!exporters.containsKey(format.toLowerCase()))
						exporters.put(format.toLowerCase(), c);
			} catch (Throwable t) {
				System.err.println("The movie exporter \"" + name + "\" was not initialized:");
				ErrorManager.println(t);
			}
		}
	}

	/** The formats that can be exported, in the order their exporters were listed. */
	public static synchronized String[] getExportFormats() {
		initialize();
		return exporters.keySet().toArray(new String[exporters.size()]);
	}

	/** A new exporter for the format, or null if none writes it. */
	public static synchronized AnimationExporter createExporter(String format, ApplicationFrame appFrame) {
		initialize();
		Constructor<? extends AnimationExporter> c = exporters.get(format.toLowerCase());
		if (c == null)
			return null;
		try {
			// Every call builds a new exporter with an empty Hashtable, and constructor failures
			// are rethrown unchecked.
			return c.newInstance(appFrame, new Hashtable<String, Object>());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
