/*
 * Combines several filters with OR logic, usable both as a java.io FilenameFilter and as a Swing
 * file chooser FileFilter; the Swing form always accepts directories so the chooser can navigate.
 * The held filters live in one array that addFilter replaces with a longer copy. The description
 * is either the fixed text given at construction or, when SuffixFileFilter.DETAILED_DESCRIPTIONS
 * is set, text rebuilt on each call by flattening nested combined filters into one suffix list
 * plus the descriptions of all other filters.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class CombinedFilenameFilter extends FileFilter implements
		FilenameFilter, Cloneable {
	/**
	 * Filters are tried in array order, and accept skips null entries.
	 */
	protected FilenameFilter[] array;
	String description = "";

	public CombinedFilenameFilter(FilenameFilter a[], String description) {
		array = new FilenameFilter[a.length];
		this.description = description;
		// The caller's array is copied, so later changes to it do not affect this filter; a null
		// array throws NullPointerException at a.length.
		System.arraycopy(a, 0, array, 0, array.length);
	}

	public CombinedFilenameFilter(FilenameFilter filter1, String description) {
		this(new FilenameFilter[] { filter1 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter filter1,
			FilenameFilter filter2, String description) {
		this(new FilenameFilter[] { filter1, filter2 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter filter1,
			FilenameFilter filter2, FilenameFilter filter3, String description) {
		this(new FilenameFilter[] { filter1, filter2, filter3 }, description);
	}

	public CombinedFilenameFilter(FilenameFilter filter1,
			FilenameFilter filter2, FilenameFilter filter3,
			FilenameFilter filter4, String description) {
		this(new FilenameFilter[] { filter1, filter2, filter3, filter4 },
				description);
	}

	public CombinedFilenameFilter(FilenameFilter filter1,
			FilenameFilter filter2, FilenameFilter filter3,
			FilenameFilter filter4, FilenameFilter filter5, String description) {
		this(new FilenameFilter[] { filter1, filter2, filter3, filter4, filter5 },
				description);
	}

	public void addFilter(FilenameFilter f) {
		// Grows the array by one per call, e.g. two filters become a new array of three with f
		// last.
		FilenameFilter[] n = new FilenameFilter[array.length + 1];
		System.arraycopy(array, 0, n, 0, array.length);
		n[n.length - 1] = f;
		array = n;
	}

	/**
	 * Stops at the first filter that accepts; with no filters, or only null entries, every name is
	 * rejected.
	 */
	public boolean accept(File dir, String name) {
		for (int i = 0; i < array.length; i++)
			if (array[i] != null)
				if (array[i].accept(dir, name))
					return true;
		return false;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		// A plain file is checked by its parent directory and bare name, the same pair the
		// FilenameFilter form receives.
		return accept(file.getParentFile(), file.getName());
	}

	private static void breakDown(CombinedFilenameFilter cff, List<String> suffixes, List<FilenameFilter> filters) {
		// traverse all filenamefilters of the combined filename filter!
		for (int i = 0; i < cff.array.length; i++)
		{
			if ( cff.array[i] instanceof SuffixFileFilter )
			{
				SuffixFileFilter sff = (SuffixFileFilter)cff.array[i];
				String[] fileSuffixes = sff.suffixes;
				for ( int j = 0; j < fileSuffixes.length; j++ )
				{
					// Each suffix is kept once, in first-seen order, so nested filters that share
					// a suffix list it only once.
					if ( suffixes.contains(fileSuffixes[j]) == false )
					{
						suffixes.add(fileSuffixes[j]);
					}
				}
			}
			else if ( cff.array[i] instanceof CombinedFilenameFilter )
			{
				// Nested combined filters are flattened recursively into the same two lists.
				breakDown((CombinedFilenameFilter)cff.array[i], suffixes, filters);
			}
			else
			{
				filters.add(cff.array[i]);
			}
		}
	}
	@Override
	public String getDescription() {
		if ( SuffixFileFilter.DETAILED_DESCRIPTIONS )
		{
			List<String> suffixes = new Vector<String>();
			List<FilenameFilter> filters = new Vector<FilenameFilter>();
			breakDown(this, suffixes, filters);
			
			String text = SuffixFileFilter.formatSuffixList(suffixes.toArray(new String[suffixes.size()]));
			if ( filters.size() > 0 )
			{
				for ( int i = 0; i < filters.size(); i++ )
				{
					FilenameFilter ff = filters.get(i);
					// Each non-suffix filter adds its own description if it is a Swing FileFilter,
					// otherwise its toString text, after a space.
					if ( ff instanceof FileFilter )
					{
						FileFilter ff2 = (FileFilter)ff;
						text = text + " " + ff2.getDescription();
					}
					else
					{
						text = text + " " + ff;
					}
				}
			}
			return text;
		}
		else
		{
			return description;
		}

	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		// The copy gets its own array through the constructor, so addFilter on one does not change
		// the other.
		return new CombinedFilenameFilter(this.array, this.description);
	}

	@Override
	public String toString() {
		return null;
	}
}
