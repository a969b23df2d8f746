/*
 * Wraps a file or folder as a library entry. listChildren turns a folder's contents into child
 * entries of this one, and getResourceLabel builds the label that shows it, pointing back at this
 * entry.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/** A file or folder of the library; a folder lists its visible files the filter accepts and its subfolders. */
public class FileLibraryObject extends ResourceObject {
	protected final File file;
	protected final String name;
	private ResourceLabel label;

	/** @param name the shown name, or null for the file's name without its suffix. */
	public FileLibraryObject(ResourceObject parent, File file, String name) {
		super(parent);
		this.file = file;
		// A folder keeps its whole name, while a file drops its suffix.
		this.name = name != null ? name : file.isDirectory() ? file.getName() : MiscIO.getFileNameWithoutSuffix(file);
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return file.isDirectory();
	}

	public Object getObject() {
		return file;
	}

	public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
		File[] files = file.listFiles();
		// listFiles gives null when the file is not a folder or cannot be read, and that lists as
		// empty.
		if (files == null)
			return new ResourceObject[0];
		Arrays.sort(files);
		ArrayList<ResourceObject> list = new ArrayList<ResourceObject>();
		for (File f : files) {
			// A cancel stops the walk and returns the entries gathered so far.
			if (cancellable != null && cancellable.isCancelled())
				break;
			if (f.isHidden() || f.getName().startsWith(".") || f.getName().equals(FileLabel.INDEX_ICON))
				continue;
			// Folders are always kept, whatever the filter, so they stay browsable; the filter is
			// given this folder as its directory.
			if (f.isDirectory() || filter == null || filter.accept(file, f.getName()))
				list.add(new FileLibraryObject(this, f, null));
		}
		return list.toArray(new ResourceObject[list.size()]);
	}

	public ResourceLabel getResourceLabel() {
		if (label == null) {
			// Made once and cached. Its getObject returns this entry rather than the File, so
			// menus unwrap it through ResourceObject.getObject.
			label = new FileLabel(file, null, true) {
				private static final long serialVersionUID = 1L;
				public Object getObject() {
					return FileLibraryObject.this;
				}
			};
			label.setText(name);
		}
		return label;
	}
}
