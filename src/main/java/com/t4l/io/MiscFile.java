/*
 * Looks up a named item inside the media folder that MiscIO works out. When nothing exists there,
 * it returns null and can log the full path it tried.
 */
package com.t4l.io;

import java.io.File;
import java.io.PrintStream;

/**
 * Finds the program's named files and folders.
 */
public class MiscFile {
	private MiscFile() {
	}

	/**
	 * Looks for a file or folder by name (a relative path) in the media folder. Returns null,
	 * noting where it looked in log, when it is not there.
	 */
	public static File findFile(String name, PrintStream log) {
		File f = MiscIO.getMediaDirectory(name);
		if (f.exists()) return f;
		// log may be null to look up silently.
		if (log != null) log.println("MiscFile: " + f + " not found");
		return null;
	}
}
