/*
 * Reads os.name and os.version once when the class loads and turns them into constant flags that
 * the rest of the program branches on. Version numbers come from splitting os.version on
 * non-digits, with -1 for anything missing or unreadable. open() hands a path to the desktop: it
 * tries java.awt.Desktop first and otherwise starts the system's own open command.
 */
package com.t4l;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.net.URI;

import com.bric.swing.io.IOLocation;
import com.t4l.error.ErrorManager;

/** What the program needs to know about, and ask of, the operating system. */
public class OSTricks {
	/**
	 * Both strings must stay above the flags, because static fields initialise in order and
	 * getVersion() would otherwise meet a null osVersion.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase();
	private static final String osVersion = System.getProperty("os.version", "");

	/**
	 * The name is lower-cased, so any capitalisation of mac, windows or linux matches by prefix.
	 */
	public static final boolean usingMac = osName.startsWith("mac");
	public static final boolean usingWindows = osName.startsWith("windows");
	public static final boolean usingLinux = osName.startsWith("linux");
	/**
	 * For example, os.version 6.1 gives major 6 and minor 1, so both Windows flags are true; 6.0
	 * sets only this one.
	 */
	public static final boolean usingVistaOrLater = usingWindows && getVersion(0) >= 6;
	public static final boolean usingWindows7OrLater = usingWindows
			&& (getVersion(0) > 6 || (getVersion(0) == 6 && getVersion(1) >= 1));

	/** The part of "os.version" at an index ("10.3.9" gives 10, 3, 9), or -1. */
	private static int getVersion(int index) {
		// A leading non-digit gives an empty first part, which fails to parse and yields -1; so
		// does an index past the end.
		String[] parts = osVersion.split("[^0-9]+");
		try {
			return Integer.parseInt(parts[index]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The minor release of the OS: 3 for Mac OS X 10.3.9. */
	public static int getOS() {
		return getVersion(1);
	}

	/** "mac", "win", "linux" or "other", as the update server expects. */
	public static String getSimpleOSName() {
		if (usingMac) return "mac";
		if (usingWindows) return "win";
		if (usingLinux) return "linux";
		return "other";
	}

	/** The space taskbars, docks and menu bars take from the main screen. */
	public static Insets getScreenInsets() {
		if (GraphicsEnvironment.isHeadless()) return new Insets(0, 0, 0, 0);
		return Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration());
	}

	/** Opens a file or web address in the program the system uses for it; false if that failed. */
	public static boolean open(IOLocation loc) {
		// An existing file is opened; a path that isn't a file is treated as a URI and browsed.
		String path = loc.getPath();
		File file = new File(path);
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop d = Desktop.getDesktop();
				if (file.exists() && d.isSupported(Desktop.Action.OPEN)) {
					d.open(file);
					return true;
				} else if (!file.exists() && d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(new URI(path));
					return true;
				}
			}
			// This is reached when Desktop is unavailable or lacks the needed action.
			String command = usingMac ? "open" : usingWindows ? "explorer" : "xdg-open";
			Process p = new ProcessBuilder(command, file.exists() ? file.getAbsolutePath() : path).start();
			// On Windows, success is assumed once the process starts. Elsewhere only exit code 0
			// counts, so this call waits for the command to end.
			return usingWindows || p.waitFor() == 0;
		} catch (Exception e) {
			// A bad URI, a missing command or an interruption all end here and return false.
			ErrorManager.println(e);
			return false;
		}
	}
}
