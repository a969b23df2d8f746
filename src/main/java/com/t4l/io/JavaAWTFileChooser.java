/*
 * Implements the chooser on the native AWT FileDialog, reading and updating the state fields
 * inherited from AbstractIFileChooser. Each show builds a fresh dialog and applies the title,
 * locale, folder, file and filter to it. It then blocks until the user closes the dialog and
 * stores the chosen file and its folder back for the next call.
 */
package com.t4l.io;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A chooser that shows the AWT (native) file dialog.
 */
public class JavaAWTFileChooser extends AbstractIFileChooser {
	public int showOpenDialog(Window owner) {
		return show(owner, FileDialog.LOAD);
	}

	public int showSaveDialog(Window owner) {
		return show(owner, FileDialog.SAVE);
	}

	private int show(Window owner, int mode) {
		// FileDialog has constructors only for a Dialog or a Frame owner, so any other Window type
		// fails this cast.
		FileDialog d = owner instanceof Dialog ? new FileDialog((Dialog) owner, title, mode) : new FileDialog((Frame) owner, title, mode);
		String key = "apple.awt.fileDialogForDirectories";
		String old = System.getProperty(key);
		try {
			// On macOS this property switches the dialog to picking folders. It is set to true
			// only in directory-only mode, and the finally block restores the old value so later
			// dialogs are not affected.
			System.setProperty(key, Boolean.toString(directorySelectionEnabled && !fileSelectionEnabled));
			d.setLocale(locale);
			if (currentDirectory != null) d.setDirectory(currentDirectory.getAbsolutePath());
			if (selectedFile != null) d.setFile(selectedFile.getName());
			// The filter is applied only when opening; a save dialog shows every file.
			if (fileFilter != null && mode == FileDialog.LOAD) {
				d.setFilenameFilter((dir, name) -> fileFilter.accept(new File(dir, name)));
			}
			d.setVisible(true);
			// A null file name means the user cancelled, and the stored selection is left
			// unchanged.
			if (d.getFile() == null) return JFileChooser.CANCEL_OPTION;
			selectedFile = new File(d.getDirectory(), d.getFile());
			currentDirectory = selectedFile.getParentFile();
			return JFileChooser.APPROVE_OPTION;
		} catch (RuntimeException e) {
			error = true;
			throw e;
		} finally {
			if (old == null) System.clearProperty(key);
			else System.setProperty(key, old);
			d.dispose();
		}
	}
}
