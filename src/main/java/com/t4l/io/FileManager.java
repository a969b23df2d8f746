/*
 * Creates one temp folder per run, either lazily or through initialize, and registers a shutdown
 * hook to delete it. Files made in it have either a fixed name per id, which the same id gets
 * again, or a unique name. Before each file is made, free space is checked and the user is warned
 * once if it is low.
 */
package com.t4l.io;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.t4l.util.Strings;

/**
 * Temporary files of this session, kept in one folder that is removed when the program exits.
 */
public class FileManager {
	/** When true, the user is warned (once) when the temp folder's disk runs low. */
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;
	/**
	 * 100 MiB; the warning fires when usable space falls below this.
	 */
	private static final long LOW_DISK_SPACE = 100L * 1024 * 1024;

	private static File tempDirectory;
	private static boolean warned = false;

	private FileManager() {
	}

	/** Creates this session's temp folder, named after the application. */
	public static synchronized void initialize(String appName) {
		// Later calls, with any name, keep the first folder.
		if (tempDirectory != null) return;
		try {
			// Non-word characters are removed, so "My App!" gives the prefix "MyApp-", followed by
			// the system's random part.
			tempDirectory = Files.createTempDirectory(appName.replaceAll("\\W", "") + "-").toFile();
		} catch (IOException e) {
			throw new RuntimeException("FileManager: no temp folder", e);
		}
		final File dir = tempDirectory;
		Runtime.getRuntime().addShutdownHook(new Thread("Delete temp files") {
			@Override
			public void run() {
				// Only one hook is added, because initialize returns early after the first
				// success.
				MiscIO.deleteFile(dir);
			}
		});
	}

	/** This session's temp folder (made on first use if initialize was not called). */
	public static synchronized File getTempDirectory() {
		// Reached only when initialize was never called, so the default name is used.
		if (tempDirectory == null) initialize("t4l");
		return tempDirectory;
	}

	/** Whether the file lies in this session's temp folder. */
	public static boolean isTempFile(File f) {
		// Returns false before a folder exists. Path.startsWith compares whole name elements, so a
		// sibling such as "abc-12" is not inside "abc-1".
		if (f == null || tempDirectory == null) return false;
		return f.getAbsoluteFile().toPath().startsWith(tempDirectory.getAbsoluteFile().toPath());
	}

	public static File createTempFile() throws IOException {
		return createTempFile(-1, null, "tmp", "tmp", true);
	}

	/**
	 * A temp file named from prefix and suffix, in dir (null means the session's temp folder). An
	 * id of 0 or more gives the same name for the same id (an object's cache file); -1 gives a new
	 * unique file.
	 */
	public static File createTempFile(long id, File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
		if (dir == null) dir = getTempDirectory();
		checkDiskSpace(dir);
		File f;
		if (id >= 0) {
			f = new File(dir, prefix + id + "." + suffix);
			// createNewFile does nothing when the file exists, so the same id returns the same
			// file with its content.
			f.createNewFile();
		} else {
			// File.createTempFile needs a prefix of three or more characters, so "a" becomes
			// "a___". Any negative id takes this branch.
			f = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, "." + suffix, dir);
		}
		if (deleteOnExit) f.deleteOnExit();
		return f;
	}

	private static void checkDiskSpace(File dir) {
		// The check runs only until the first warning, because warned stays true for the rest of
		// the run.
		if (!WARN_FOR_LOW_DISK_SPACE || warned || dir.getUsableSpace() >= LOW_DISK_SPACE) return;
		warned = true;
		final String msg = Strings.Get("IO.LowDiskSpaceWarning", dir.getAbsolutePath());
		System.err.println("FileManager: " + msg);
		// In a headless run the message is only logged.
		if (GraphicsEnvironment.isHeadless()) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, msg, null, JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
