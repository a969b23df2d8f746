/*
 * Abstracts the chooser calls the dialog code makes, so either the Swing chooser or the native AWT
 * dialog can implement them. The show methods answer with JFileChooser's APPROVE_OPTION or
 * CANCEL_OPTION. hasHadError lets the caller drop a chooser whose show call threw and build a new
 * one.
 */
package com.t4l.io;

import java.awt.Window;
import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser as MiscFileDialog uses it, so a Swing or a native dialog can stand behind it.
 * Modes and answers are those of JFileChooser.
 */
public interface IFileChooser {
	/** Whether showing the dialog has failed, so it should be replaced by a new one. */
	boolean hasHadError();

	void putClientProperty(Object key, Object value);

	void updateUI();

	void setLocale(Locale l);

	void setDialogTitle(String title);

	/**
	 * Takes JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
	 */
	void setFileSelectionMode(int mode);

	File getCurrentDirectory();

	void setCurrentDirectory(File dir);

	void rescanCurrentDirectory();

	FileFilter getAcceptAllFileFilter();

	void resetChoosableFileFilters();

	void setFileFilter(FileFilter filter);

	File getSelectedFile();

	void setSelectedFile(File f);

	void setSelectedFiles(File[] f);

	/**
	 * The AWT implementation casts owner to Dialog or Frame, so other Window types fail there.
	 */
	int showOpenDialog(Window owner);

	int showSaveDialog(Window owner);
}
