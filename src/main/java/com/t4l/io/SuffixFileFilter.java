/*
 * Matches file names by the text after their last dot against a fixed list of suffixes, ignoring
 * case. The list is copied on construction. getDescription builds a "*.ext" list when no
 * description was given or when the static switch asks for it.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files whose names end in one of a list of suffixes, ignoring case. Directories pass
 * accept(File) so a file chooser can still browse into them.
 */
public class SuffixFileFilter extends FileFilter implements FilenameFilter {
	/** When true, descriptions list the suffixes instead of the given text. */
	public static boolean DETAILED_DESCRIPTIONS = false;

	/** The suffixes, without the dot. */
	public final String[] suffixes;
	/**
	 * Null when none was given.
	 */
	private final String description;

	public SuffixFileFilter(String suffix) {
		this(new String[] { suffix });
	}

	public SuffixFileFilter(String[] suffixes) {
		this(suffixes, null);
	}

	public SuffixFileFilter(String[] suffixes, String description) {
		// Cloned so later changes to the caller's array do not change the filter.
		this.suffixes = suffixes.clone();
		this.description = description;
	}

	/** Whether the suffix (without the dot) is one of this filter's. */
	public boolean acceptsExtension(String suffix) {
		for (String s : suffixes) {
			if (s.equalsIgnoreCase(suffix)) return true;
		}
		return false;
	}

	public boolean accept(File dir, String name) {
		int i = name.lastIndexOf('.');
		// Names without a dot never match. "archive.tar.gz" is checked only as "gz", and "photo."
		// checks the empty suffix.
		return i >= 0 && acceptsExtension(name.substring(i + 1));
	}

	@Override
	public boolean accept(File file) {
		// Directories are always accepted, whatever their names end in.
		return file.isDirectory() || accept(file.getParentFile(), file.getName());
	}

	@Override
	public String getDescription() {
		// The static switch affects every filter at once. An empty suffix list gives an empty
		// description.
		if (DETAILED_DESCRIPTIONS || description == null) return formatSuffixList(suffixes);
		return description;
	}

	/** Lists suffixes for display: {"jpg","png"} gives "*.jpg, *.png". */
	public static String formatSuffixList(String[] suffixes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < suffixes.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append("*.").append(suffixes[i]);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "SuffixFileFilter[" + formatSuffixList(suffixes) + "]";
	}
}
