/*
 * Adapts a java.io.File to IOLocation by passing each query and stream request on to the file.
 * Paths, parents, equality and hashing all use the absolute form of the file, so a relative File
 * and an absolute File naming the same place act as one location. Children are built by name under
 * the file, and listing wraps each directory entry in a new location.
 */
package com.t4l.io.location;

import com.bric.swing.io.IOLocation;
import com.t4l.Cancellable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * An IOLocation for a local file or folder.
 */
public class FileLocation extends IOLocation {
	private final File file;

	public FileLocation(File file) {
		// Null is rejected here, so every method can use the field without checking it.
		if (file == null)
			throw new NullPointerException();
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public IOLocation getParent() {
		// getAbsoluteFile comes first so that a relative file such as "clip.mov" still has its
		// working folder as its parent; only a root gives null.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null ? null : new FileLocation(parent);
	}

	@Override
	public IOLocation getChild(String name) {
		return new FileLocation(new File(file, name));
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isHidden() {
		return file.isHidden();
	}

	@Override
	public long length() {
		return file.length();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		// Missing folders above the file are created before opening, so writing to a new location
		// inside a new folder works; a failed mkdirs becomes an IOException.
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("could not create " + parent);
		return new FileOutputStream(file);
	}

	@Override
	public URL getURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void listChildren(List<? super IOLocation> dest, Cancellable cancellable) {
		File[] children = file.listFiles();
		// listFiles gives null when the file is not a readable directory, and dest is then left
		// unchanged.
		if (children == null)
			return;
		for (File child : children) {
			// The check runs before each entry, so a cancel keeps the entries already added.
			if (cancellable != null && cancellable.isCancelled())
				return;
			dest.add(new FileLocation(child));
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileLocation && ((FileLocation) obj).file.getAbsoluteFile().equals(file.getAbsoluteFile());
	}

	@Override
	public int hashCode() {
		return file.getAbsoluteFile().hashCode();
	}
}
