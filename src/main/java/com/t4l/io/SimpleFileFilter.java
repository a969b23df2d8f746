/*
 * Wraps a FilenameFilter so that one object serves both java.io listing and a Swing chooser. It
 * delegates name checks to the wrapped filter and supplies the description.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * A FilenameFilter with a description, usable in a file chooser. Directories always pass
 * accept(File) so the chooser can browse into them.
 */
public class SimpleFileFilter extends FileFilter implements FilenameFilter {
	private final FilenameFilter filter;
	private final String description;

	public SimpleFileFilter(FilenameFilter filter, String description) {
		this.filter = filter;
		this.description = description;
	}

	public boolean accept(File dir, String name) {
		return filter.accept(dir, name);
	}

	@Override
	public boolean accept(File f) {
		// The wrapped filter receives the parent folder, which is null for a file given by a bare
		// name.
		return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
	}

	@Override
	public String getDescription() {
		return description;
	}
}
