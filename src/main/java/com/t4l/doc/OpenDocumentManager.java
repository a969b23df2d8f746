/*
 * Holds, per product, the application class that opens that product's documents. openDocuments
 * picks the first class registered and builds it from the files on a new thread, passing the files
 * to its File[] constructor.
 */
package com.t4l.doc;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import com.t4l.Registrar;

/**
 * Opens documents handed to the running program (by the desktop, or by a second start). Each
 * product registers the application class that opens its documents; the class is built with the
 * files, through its File[] constructor.
 */
public class OpenDocumentManager {
	/**
	 * LinkedHashMap keeps registration order, and re-registering a product keeps its place, so
	 * "first" means the earliest product registered.
	 */
	private static final Map<Registrar, Class<?>> openers = new LinkedHashMap<Registrar, Class<?>>();

	private OpenDocumentManager() {
	}

	/** Registers the application class opening the documents of a product, replacing an earlier one. */
	public static synchronized void addDocumentOpener(Registrar product, Class<?> applicationClass) {
		openers.put(product, applicationClass);
	}

	/**
	 * Opens the files with the first registered application class, on a thread of its own.
	 * Returns false when no opener is registered.
	 */
	public static boolean openDocuments(final File[] files) {
		final Class<?> c;
		synchronized (OpenDocumentManager.class) {
			if (openers.isEmpty()) return false;
			// The class is picked under the lock, but built outside it, so a slow constructor
			// never blocks registration.
			c = openers.values().iterator().next();
		}
		// Runs on its own thread so the caller, such as the consolidator's accept thread, returns
		// at once.
		new Thread("Open documents") {
			@Override
			public void run() {
				try {
					// The cast makes the array the single constructor argument instead of having
					// it spread out as varargs.
					c.getConstructor(File[].class).newInstance((Object) files);
				} catch (Exception e) {
					System.err.println("OpenDocumentManager: could not open documents with " + c.getName());
					e.printStackTrace();
				}
			}
		}.start();
		return true;
	}
}
