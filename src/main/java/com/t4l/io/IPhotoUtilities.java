/*
 * Locates the user's picture library album file under the home folder and parses it into a DOM
 * document kept in a static field. isIPhotoAvailable only checks that the file exists. initialize
 * must run before the parsed data is present.
 */
package com.t4l.io;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The iPhoto library of this user, when this machine has one.
 */
public class IPhotoUtilities {
	private static Document albumData;

	private IPhotoUtilities() {
	}

	static File getAlbumDataFile() {
		return new File(System.getProperty("user.home"), "Pictures" + File.separator + "iPhoto Library" + File.separator + "AlbumData.xml");
	}

	public static boolean isIPhotoAvailable() {
		return getAlbumDataFile().isFile();
	}

	/** Reads the library's album list. */
	public static synchronized void initialize() {
		try {
			// A read or parse failure is only logged and leaves albumData as it was (null on a
			// first call), so callers cannot assume initialize succeeded.
			albumData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getAlbumDataFile());
		} catch (Exception e) {
			System.err.println("IPhotoUtilities: could not read " + getAlbumDataFile() + ": " + e);
		}
	}
}
