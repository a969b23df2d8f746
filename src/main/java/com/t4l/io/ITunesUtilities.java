/*
 * Locates the user's music library file under the home folder and parses it into a DOM document
 * kept in a static field. isITunesAvailable only checks that the file exists. initialize must run
 * before the parsed data is present.
 */
package com.t4l.io;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The iTunes library of this user, when this machine has one.
 */
public class ITunesUtilities {
	private static Document libraryData;

	private ITunesUtilities() {
	}

	static File getLibraryFile() {
		return new File(System.getProperty("user.home"), "Music" + File.separator + "iTunes" + File.separator + "iTunes Music Library.xml");
	}

	public static boolean isITunesAvailable() {
		return getLibraryFile().isFile();
	}

	/** Reads the library's track list. */
	public static synchronized void initialize() {
		try {
			// A read or parse failure is only logged and leaves libraryData as it was (null on a
			// first call).
			libraryData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getLibraryFile());
		} catch (Exception e) {
			System.err.println("ITunesUtilities: could not read " + getLibraryFile() + ": " + e);
		}
	}
}
