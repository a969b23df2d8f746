/*
 * A small replacement for outside code (com.bric.swing.io.IOLocation), written from its callers:
 * an abstract place that can be read, written, listed and deleted (a file, an FTP path, a server).
 */
package com.bric.swing.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import com.t4l.Cancellable;

/** A readable and writable location: a local file, a remote path, etc. */
public abstract class IOLocation {

	/**
	 * Locations that share a resource (such as one server connection). A consumer keeps the
	 * shared resource open; when the last consumer is released the group closes it.
	 */
	public static abstract class Group {
		private int consumers = 0;

		/** Returns a key to pass to releaseConsumer. */
		public synchronized Object addConsumer() {
			consumers++;
			return new Object();
		}

		public synchronized void releaseConsumer(Object key) {
			if (key == null || consumers == 0)
				return;
			consumers--;
			if (consumers == 0)
				close();
		}

		protected synchronized boolean isConsumed() {
			return consumers > 0;
		}

		/** Frees the shared resource; called when the last consumer is released. */
		protected abstract void close();
	}

	public abstract String getName();

	public abstract String getPath();

	/** The containing location, or null at the top. */
	public abstract IOLocation getParent();

	/** The location called <code>name</code> inside this one (it may not exist yet). */
	public abstract IOLocation getChild(String name);

	/** The shared resource this location belongs to, or null. */
	public IOLocation.Group getGroup() {
		return null;
	}

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract boolean isHidden();

	/** The size in bytes, or 0 if unknown. */
	public abstract long length();

	public abstract boolean delete() throws IOException;

	public abstract InputStream createInputStream() throws IOException;

	public abstract OutputStream createOutputStream() throws IOException;

	public abstract URL getURL();

	/** Discards any cached information (existence, size, children) so it is read again. */
	public void flush() {
	}

	/** Adds the children of this location to <code>dest</code>, stopping early if cancelled. */
	public abstract void listChildren(List<? super IOLocation> dest, Cancellable cancellable);

	@Override
	public String toString() {
		return getPath();
	}
}
