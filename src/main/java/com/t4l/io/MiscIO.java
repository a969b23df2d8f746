/*
 * Collects static file helpers used across the program. The name helpers (getSuffix,
 * getFileNameWithoutSuffix, isValidFileName) share one suffix rule. The write checks (canWrite,
 * isFileLocked, isCommonVolume) feed copyAndDelete, which renames when it can and streams a copy
 * otherwise. The media folder is worked out again on each call from a system property, then the
 * roaming preferences, then the home folder. The two special-folder methods share the madeWritable
 * list and are meant to be called as a set-then-reset pair.
 */
package com.t4l.io;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import com.bric.swing.io.IOLocation;
import com.t4l.SystemConfiguration;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

/**
 * Static file helpers: names and suffixes, reading and writing whole files, checks before saving,
 * and the media folder that holds the program's libraries.
 */
public class MiscIO {
	/** The system property naming the media folder. */
	public static final String MEDIA_DIRECTORY_PROPERTY = "t4l.media.dir";
	/** The setting naming the media folder when the system property is not set. */
	public static final String MEDIA_DIRECTORY_KEY = "media.directory";

	/**
	 * Characters that names may not contain, checked by isValidFileName together with control
	 * characters below 32.
	 */
	private static final String ILLEGAL_NAME_CHARACTERS = "<>:\"/\\|?*";

	/** Special folders made writable by setSpecialFoldersWritable, to be put back by the reset. */
	private static final List<File> madeWritable = new ArrayList<File>();

	private MiscIO() {
	}

	/** Checks that the media folder exists and says where it is. */
	public static void initialize() {
		File dir = getMediaRoot();
		// A missing folder is only reported, never created.
		System.out.println("MiscIO: media folder " + dir + (dir.isDirectory() ? "" : " (missing)"));
	}

	/**
	 * The folder holding the media libraries: the "t4l.media.dir" system property, else the
	 * "media.directory" setting, else "Tech4Learning Media" in the user's home.
	 */
	public static File getMediaRoot() {
		String s = System.getProperty(MEDIA_DIRECTORY_PROPERTY);
		// The preference is read only when the system property is unset and roaming preferences
		// exist. A blank value from either source falls through to the default folder.
		if (s == null && PreferenceManager.roaming != null) s = PreferenceManager.roaming.getString(MEDIA_DIRECTORY_KEY, null);
		if (s == null || s.trim().length() == 0) return new File(System.getProperty("user.home"), "Tech4Learning Media");
		return new File(s);
	}

	/** The named folder (a relative path) inside the media folder; it may not exist. */
	public static File getMediaDirectory(String name) {
		return new File(getMediaRoot(), name);
	}

	/** Whether f is a directory, and when visibleContents is true, holds at least one visible file. */
	public static boolean isDirectory(File f, boolean visibleContents) {
		if (f == null || !f.isDirectory()) return false;
		if (!visibleContents) return true;
		// listFiles gives null for an unreadable folder, which counts as holding nothing visible.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.isHidden()) return true;
			}
		}
		return false;
	}

	/** The suffix after the last dot, lower case; "" when there is none. */
	public static String getSuffix(File f) {
		return getSuffix(f.getName(), true);
	}

	public static String getSuffix(String name) {
		return getSuffix(name, true);
	}

	public static String getSuffix(String name, boolean lowerCase) {
		if (name == null) return "";
		int i = name.lastIndexOf('.');
		// A dot before the last separator belongs to a folder name, so "dir.v2/readme" has no
		// suffix. Both separators are checked so paths written with either slash work. Other
		// cases: "name." gives "", and ".hidden" gives "hidden".
		if (i < 0 || i < name.lastIndexOf(File.separatorChar) || i < name.lastIndexOf('/')) return "";
		String s = name.substring(i + 1);
		return lowerCase ? s.toLowerCase() : s;
	}

	public static String getFileNameWithoutSuffix(File f) {
		return getFileNameWithoutSuffix(f.getName());
	}

	public static String getFileNameWithoutSuffix(String name) {
		String suffix = getSuffix(name, false);
		// Strips the suffix and its dot: "Clip.MOV" has suffix "MOV" of length 3, so 4 characters
		// are cut, leaving "Clip". A name ending in a dot keeps the dot, since its suffix is
		// empty.
		return suffix.length() == 0 ? name : name.substring(0, name.length() - suffix.length() - 1);
	}

	/** The name to show for a file: its name without the suffix. */
	public static String getHumanReadableFileName(File f) {
		return getFileNameWithoutSuffix(f);
	}

	/** Replaces every occurrence of find in s. */
	public static String replaceText(String s, String find, String replace) {
		// Null or empty find returns s unchanged. String.replace with an empty target would
		// otherwise insert replace between every character.
		if (s == null || find == null || find.length() == 0) return s;
		return s.replace(find, replace);
	}

	public static byte[] getBytesFromFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static void writeBytesToFile(File f, byte[] bytes) throws IOException {
		// Overwrites any existing file; the stream is closed even if write throws.
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}

	/** The text at a URL, read as UTF-8. */
	public static StringBuffer readFile(URL url) throws IOException {
		StringBuffer sb = new StringBuffer();
		try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			char[] buf = new char[4096];
			// Reads in 4096-character chunks until read returns -1 at the end of the stream.
			for (int n = r.read(buf); n != -1; n = r.read(buf)) {
				sb.append(buf, 0, n);
			}
		}
		return sb;
	}

	/**
	 * Reads "name = value name2 = value2 " back into a table. Null or empty text gives an empty
	 * table.
	 */
	public static Hashtable<String, String> readTable(String s) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (s == null) return table;
		StringTokenizer t = new StringTokenizer(s);
		while (t.hasMoreTokens()) {
			String name = t.nextToken();
			// Tokens are split on whitespace and read in threes, and the first malformed triple
			// ends parsing, keeping what was read. For example, "w = 3 h = 4" gives {w=3, h=4},
			// while "w = 3 h 4" gives {w=3}. A value cannot contain spaces.
			if (!t.hasMoreTokens() || !"=".equals(t.nextToken()) || !t.hasMoreTokens()) break;
			table.put(name, t.nextToken());
		}
		return table;
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFile(File f) {
		// Children are deleted first because File.delete fails on a non-empty folder. A child that
		// fails is not reported itself, but it makes the folder's own delete fail.
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// A file that was already gone counts as deleted.
		return f.delete() || !f.exists();
	}

	/** Whether f can be written: an existing file must be writable, a new one needs a writable folder. */
	public static boolean canWrite(File f) {
		if (f.exists()) return f.canWrite();
		// getAbsoluteFile gives a bare name such as "out.txt" a parent, the working directory.
		File parent = f.getAbsoluteFile().getParentFile();
		return parent != null && parent.isDirectory() && parent.canWrite();
	}

	/** Whether the name is one the file system can hold. */
	public static boolean isValidFileName(File f) {
		String name = f.getName();
		// Rejects blank names, names over 255 characters, and names ending in a dot or space.
		if (name.trim().length() == 0 || name.length() > 255 || name.endsWith(".") || name.endsWith(" ")) return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Characters below 32 are control characters.
			if (c < 32 || ILLEGAL_NAME_CHARACTERS.indexOf(c) >= 0) return false;
		}
		String base = getFileNameWithoutSuffix(name).toUpperCase();
		// Compares the base name against reserved device names, ignoring case. "con.txt" has base
		// "CON" and is refused; "console.txt" is not.
		return !base.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]");
	}

	/**
	 * Whether another program (or another part of this one) holds a lock on the file. A missing
	 * file is not locked.
	 */
	public static boolean isFileLocked(File f, boolean forWriting) {
		if (!f.isFile()) return false;
		try (RandomAccessFile raf = new RandomAccessFile(f, forWriting ? "rw" : "r")) {
			// Tries a shared lock for reading or an exclusive one for writing, over the whole
			// file. A null result means another process holds a conflicting lock.
			FileLock lock = raf.getChannel().tryLock(0, Long.MAX_VALUE, !forWriting);
			if (lock == null) return true;
			lock.release();
			return false;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			// When the file cannot be opened in the asked mode, writing counts as blocked but
			// reading does not.
			return forWriting;
		}
	}

	/** Whether two files are on the same volume, so one can be moved to the other cheaply. */
	public static boolean isCommonVolume(File a, File b) {
		try {
			// Each path is first walked up to its nearest existing ancestor, since getFileStore
			// needs an existing path. A destination not yet created is therefore judged by its
			// folder.
			return Files.getFileStore(existing(a).toPath()).equals(Files.getFileStore(existing(b).toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	private static File existing(File f) {
		f = f.getAbsoluteFile();
		// Stops at the root, whose parent is null, so the loop always ends.
		while (!f.exists() && f.getParentFile() != null) {
			f = f.getParentFile();
		}
		return f;
	}

	/** A location beside loc that does not exist yet: "clip.mov", then "clip 2.mov", "clip 3.mov"... */
	public static IOLocation getUniqueFile(IOLocation loc) {
		if (!loc.exists()) return loc;
		String name = loc.getName();
		String base = getFileNameWithoutSuffix(name);
		String suffix = getSuffix(name, false);
		IOLocation parent = loc.getParent();
		// There is no upper limit: the loop ends only when a candidate does not exist. loc must
		// have a parent.
		for (int i = 2; ; i++) {
			IOLocation candidate = parent.getChild(base + " " + i + (suffix.length() > 0 ? "." + suffix : ""));
			if (!candidate.exists()) return candidate;
		}
	}

	/**
	 * Moves a file to a location: a rename when both are on one volume, otherwise a copy (with
	 * progress in task, which may be null) followed by deleting the source.
	 */
	public static void copyAndDelete(File source, IOLocation dest, TaskDescription task, Component component) throws IOException {
		if (dest instanceof FileLocation) {
			File target = ((FileLocation) dest).getFile();
			// renameTo may still return false on one volume, and then the copy below is used
			// instead.
			if (isCommonVolume(source, target) && source.renameTo(target)) return;
		}
		long length = source.length();
		// Progress is counted in kilobytes so it fits an int. A 5,000,000-byte file gives a
		// maximum of 4882, and the minimum of 1 keeps an empty file from giving a zero range.
		if (task != null) task.setProgress(0, (int) Math.min(Integer.MAX_VALUE, Math.max(1, length / 1024)));
		try (InputStream in = new FileInputStream(source); OutputStream out = dest.createOutputStream()) {
			byte[] buf = new byte[65536];
			long written = 0;
			for (int n = in.read(buf); n != -1; n = in.read(buf)) {
				// Cancellation is checked once per 64 KB chunk, before it is written.
				if (task != null) task.checkCancellation();
				out.write(buf, 0, n);
				written += n;
				if (task != null) task.setProgress((int) (written / 1024));
			}
		}
		if (task != null) task.finish();
		// Reached only after the streams are closed and the copy finished without an exception;
		// the result of delete is not checked.
		source.delete();
	}

	/** Makes the user's special folders writable while a file dialog is showing. */
	public static synchronized void setSpecialFoldersWritable() {
		String[] paths = { SystemConfiguration.mydocuments, SystemConfiguration.desktop, SystemConfiguration.mypictures,
				SystemConfiguration.myvideos, SystemConfiguration.mymusic };
		for (String path : paths) {
			// Paths the configuration did not set are skipped.
			if (path == null) continue;
			File dir = new File(path);
			// Only folders this call actually changed are recorded, so the reset never makes
			// read-only a folder that was writable before.
			if (dir.isDirectory() && !dir.canWrite() && dir.setWritable(true, true)) madeWritable.add(dir);
		}
	}

	/** Puts back the folders setSpecialFoldersWritable changed. */
	public static synchronized void resetSpecialFolderWritability() {
		for (File dir : madeWritable) {
			// Clears the owner's write permission. The list is then emptied, so a second reset
			// does nothing.
			dir.setWritable(false, true);
		}
		madeWritable.clear();
	}
}
