/*
 * Keeps copies made inside the program as live objects in a static field and can also put them on
 * the system clipboard under a JVM-local flavor that wraps the same object. When another program
 * takes the clipboard, OWNER clears the field. Reading goes through decodeTransferable, which
 * tries preferred MIME prefixes, then the local object, file lists, URI lists, images and plain
 * text, and returns null rather than throwing.
 */
package com.t4l.datatransfer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.t4l.doc.swing.ApplicationFrame;

/**
 * The program's clipboard. Objects copied inside the program are kept as they are in javaObjects
 * until another program takes the system clipboard; other content is decoded from the system
 * clipboard.
 */
public class ClipboardManager {
	/** What this program copied last, or null once another program has copied something. */
	public static Object javaObjects;

	/**
	 * A JVM-local object MIME type hands the object over by reference only within this JVM, so
	 * other programs cannot read this content.
	 */
	private static final DataFlavor LOCAL_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "Frames objects");

	/**
	 * The toolkit calls this when another owner replaces the contents, and dropping the internal
	 * copy keeps a paste from showing stale data.
	 */
	private static final ClipboardOwner OWNER = (clipboard, contents) -> javaObjects = null;

	private ClipboardManager() {
	}

	/**
	 * Copies obj. With toSystem, the system clipboard is claimed as well, so copying in another
	 * program later clears javaObjects.
	 */
	public static void postClipboardContents(final Object obj, ApplicationFrame frame, boolean toSystem) {
		// The field is set before the system clipboard is touched, so an internal copy still works
		// when toSystem is false or the system clipboard is unavailable.
		javaObjects = obj;
		if (!toSystem) return;
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { LOCAL_FLAVOR };
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return LOCAL_FLAVOR.equals(f);
				}

				public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(f)) throw new UnsupportedFlavorException(f);
					// Hands back the same instance that was copied, not a duplicate.
					return obj;
				}
			}, OWNER);
		} catch (Exception e) {
			// A headless environment or a clipboard busy in another process ends up here, and the
			// internal copy in javaObjects stays as it was.
			System.err.println("ClipboardManager: no system clipboard: " + e);
		}
	}

	/** The system clipboard's content, decoded; null when it is empty or unreadable. */
	public static Object getClipboardContents(String[] preferredTypes) {
		try {
			Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
			return decodeTransferable(c.getContents(null), preferredTypes);
		} catch (Exception e) {
			System.err.println("ClipboardManager: no system clipboard: " + e);
			return null;
		}
	}

	/**
	 * The data of a transfer: the first of the preferred MIME types (may be null) it offers, else
	 * a list of files, an image or text, in that order. Null when none can be read.
	 */
	public static Object decodeTransferable(Transferable t, String[] preferredTypes) {
		if (t == null) return null;
		try {
			if (preferredTypes != null) {
				for (String type : preferredTypes) {
					for (DataFlavor f : t.getTransferDataFlavors()) {
						// Preferred types are matched as prefixes of a flavor's MIME type, so
						// "image/" accepts any image flavor, and because the outer loop runs over
						// preferredTypes, their order decides the result rather than the order of
						// the flavors.
						if (f.getMimeType().startsWith(type)) return t.getTransferData(f);
					}
				}
			}
			if (t.isDataFlavorSupported(LOCAL_FLAVOR)) return t.getTransferData(LOCAL_FLAVOR);
			// The file list is copied into a new list, so callers can change it without touching
			// the transfer's own list.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return new ArrayList<Object>((List<?>) t.getTransferData(DataFlavor.javaFileListFlavor));
			DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
			// Some desktops offer copied files only as a text/uri-list, and if no line starts with
			// "file:" the empty result falls through to the image and text checks.
			if (t.isDataFlavorSupported(uriList)) {
				List<File> files = new ArrayList<File>();
				for (String line : ((String) t.getTransferData(uriList)).split("\r?\n")) {
					// A malformed line makes the URI or File constructor throw, which ends
					// decoding in the catch below with a null result.
					if (line.startsWith("file:")) files.add(new File(new URI(line.trim())));
				}
				if (!files.isEmpty()) return files;
			}
			if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) return (Image) t.getTransferData(DataFlavor.imageFlavor);
			if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) return t.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			// Any failure while reading is logged and reported as null, the same as content that
			// has no supported flavor.
			System.err.println("ClipboardManager: could not read the transfer: " + e);
		}
		return null;
	}
}
