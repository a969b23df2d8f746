/*
 * Works out at class load the paths of the user's standard folders. Each folder name is chosen by
 * operating system, and the home folder is used when a folder isn't there. The values are constant
 * for the run. getJavaVersion() reduces the specification version to a float for requirement
 * checks.
 */
package com.t4l;

import java.io.File;

/** The user's special folders and the Java version. */
public class SystemConfiguration {
	/**
	 * home must stay above the folder fields, since static fields initialise in order and folder()
	 * reads it.
	 */
	private static final String home = System.getProperty("user.home");

	public static final String mydocuments = folder("Documents");
	public static final String desktop = folder("Desktop");
	public static final String mypictures = folder(OSTricks.usingMac || OSTricks.usingLinux ? "Pictures" : "My Pictures");
	public static final String myvideos = folder(OSTricks.usingMac ? "Movies" : OSTricks.usingLinux ? "Videos" : "My Videos");
	public static final String mymusic = folder(OSTricks.usingMac || OSTricks.usingLinux ? "Music" : "My Music");
	/** Only Windows keeps a folder of recent documents. */
	public static final String myrecentdocuments = OSTricks.usingWindows
			? new File(System.getenv("APPDATA") + "\\Microsoft\\Windows\\Recent").getPath() : null;

	/** A folder in the user's home, or the home itself when it doesn't exist. */
	private static String folder(String name) {
		File f = new File(home, name);
		// A Windows home without Documents tries My Documents before falling back.
		if (!f.isDirectory() && name.equals("Documents") && OSTricks.usingWindows) f = new File(home, "My Documents");
		// With no Pictures folder, for example, mypictures is the home path itself, so these
		// fields are never null.
		return f.isDirectory() ? f.getPath() : home;
	}

	/** The user's home folder, ending with a separator. */
	public static String getUserHomePath() {
		// For example, /home/user becomes /home/user/, and a home that already ends in a separator
		// is left as it is.
		return home.endsWith(File.separator) ? home : home + File.separator;
	}

	/** The Java version as a number: 1.8 for "1.8.0_202", 17 for "17.0.2". */
	public static float getJavaVersion() {
		String[] parts = System.getProperty("java.specification.version", "1.0").split("\\.");
		// Only the first two parts are kept: 1.8 gives 1.8 and 17 gives 17.0, so both numbering
		// schemes compare correctly as numbers.
		return Float.parseFloat(parts.length > 1 ? parts[0] + "." + parts[1] : parts[0]);
	}
}
