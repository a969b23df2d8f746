/*
 * Stores the settings a native file dialog needs in plain protected fields, which subclasses read
 * when they show it. The setters only record values, with one link between them: setSelectedFile
 * also moves the current folder to the file's parent.
 */
package com.t4l.io;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The state of a chooser that is not a Swing component (title, folder, filter, selection), for
 * choosers that show a native dialog.
 */
public abstract class AbstractIFileChooser implements IFileChooser {
	/**
	 * One filter shared by all instances; it accepts every file and is described as "*".
	 */
	private static final FileFilter ACCEPT_ALL = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return true;
		}

		@Override
		public String getDescription() {
			return "*";
		}
	};

	protected String title;
	protected File currentDirectory;
	protected File selectedFile;
	protected FileFilter fileFilter;
	protected boolean directorySelectionEnabled = false;
	protected boolean fileSelectionEnabled = true;
	protected Locale locale = Locale.getDefault();
	/**
	 * Reported by hasHadError; this class never sets it, so setting it is left to subclasses.
	 */
	protected boolean error = false;
	/**
	 * Kept for subclasses; putClientProperty only stores the pair.
	 */
	protected final Map<Object, Object> clientProperties = new HashMap<Object, Object>();

	public boolean hasHadError() {
		return error;
	}

	public void putClientProperty(Object key, Object value) {
		clientProperties.put(key, value);
	}

	public void updateUI() {
		// Returns both flags to their defaults, files only.
		directorySelectionEnabled = false;
		fileSelectionEnabled = true;
	}

	public void setLocale(Locale l) {
		locale = l;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void setDirectorySelectionEnabled(boolean b) {
		directorySelectionEnabled = b;
	}

	public void setFileSelectionEnabled(boolean b) {
		fileSelectionEnabled = b;
	}

	/** Sets the two selection flags from a JFileChooser mode. */
	public void setFileSelectionMode(int mode) {
		// FILES_ONLY gives files only, DIRECTORIES_ONLY gives folders only, and
		// FILES_AND_DIRECTORIES enables both.
		directorySelectionEnabled = mode != JFileChooser.FILES_ONLY;
		fileSelectionEnabled = mode != JFileChooser.DIRECTORIES_ONLY;
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	public void setCurrentDirectory(File dir) {
		currentDirectory = dir;
	}

	public void rescanCurrentDirectory() {
		// a native dialog reads the folder when it is shown
	}

	public FileFilter getAcceptAllFileFilter() {
		return ACCEPT_ALL;
	}

	public void resetChoosableFileFilters() {
		// Only the single stored filter is dropped; no list of filters is kept.
		fileFilter = null;
	}

	public void setFileFilter(FileFilter filter) {
		fileFilter = filter;
	}

	public File getSelectedFile() {
		return selectedFile;
	}

	/** An empty path clears the selection. */
	public void setSelectedFile(File f) {
		selectedFile = f == null || f.getPath().length() == 0 ? null : f;
		// A file without a parent, such as a bare name, leaves the current folder unchanged.
		if (selectedFile != null && selectedFile.getParentFile() != null) currentDirectory = selectedFile.getParentFile();
	}

	public void setSelectedFiles(File[] f) {
		// Only the first file is kept; null or an empty array clears the selection.
		setSelectedFile(f == null || f.length == 0 ? null : f[0]);
	}
}
