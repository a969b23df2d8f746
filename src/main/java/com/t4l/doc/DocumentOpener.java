/*
 * Opens one file or several, and ignorableNames lists system file names to skip, one of which ends
 * in a carriage return.
 */
package com.t4l.doc;

import java.io.File;

/**
 * Something that opens document files.
 */
public interface DocumentOpener {
	/** File names (compared ignoring case) that are never opened as documents. */
	public static final String[] ignorableNames = { ".DS_Store", "Thumbs.db", "desktop.ini", "Icon\r" };

	public void openDocument(File file);

	public void openDocument(File[] files);
}
