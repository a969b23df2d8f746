/*
 * Keeps the paths of recently opened files in user Preferences as one string joined by the
 * platform path separator, and lists them as a virtual folder of file entries. addRecentDocument
 * and getPaths share the class lock, so one read-modify-write of the stored string is not
 * interleaved with another.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/** The folder of recently opened documents, newest first; {@link #addRecentDocument} records one. */
public class RecentDocumentsLibraryObject extends ResourceObject {
	static final int MAX = 10;
	static final Preferences prefs = Preferences.userNodeForPackage(RecentDocumentsLibraryObject.class);
	static final String KEY = "recentDocuments";

	public RecentDocumentsLibraryObject() {
		super(null);
	}

	/** Puts a file at the head of the recent documents (at most ten are kept). */
	public static synchronized void addRecentDocument(File file) {
		List<String> paths = getPaths();
		// Removing first, then inserting at 0, moves an already listed file to the front instead
		// of listing it twice; with ten paths stored, a new eleventh one pushes the oldest off the
		// end.
		paths.remove(file.getAbsolutePath());
		paths.add(0, file.getAbsolutePath());
		while (paths.size() > MAX)
			paths.remove(paths.size() - 1);
		prefs.put(KEY, String.join(File.pathSeparator, paths));
	}

	static synchronized List<String> getPaths() {
		List<String> list = new ArrayList<String>();
		// An unset key yields "", which splits into one empty string; the length test drops it,
		// along with empty pieces from doubled separators.
		for (String s : prefs.get(KEY, "").split(File.pathSeparator))
			if (s.length() > 0)
				list.add(s);
		return list;
	}

	public String getName() {
		return Strings.Get("recentDocList.name");
	}

	public boolean isFolder() {
		return true;
	}

	/** The recent documents that still exist and that the filter accepts. */
	public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
		ArrayList<ResourceObject> list = new ArrayList<ResourceObject>();
		for (String path : getPaths()) {
			File f = new File(path);
			// Paths whose files are gone are skipped here but stay in the stored list. The filter
			// gets the parent folder and the name, as FilenameFilter expects.
			if (f.isFile() && (filter == null || filter.accept(f.getParentFile(), f.getName())))
				list.add(new FileLibraryObject(this, f, null));
		}
		return list.toArray(new ResourceObject[list.size()]);
	}
}
