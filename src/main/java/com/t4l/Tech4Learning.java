/*
 * Collects the file suffixes of the program family, builds file filters from pairs of them, and
 * loads images and icons bundled beside this class. Each filter method returns a new
 * SuffixFileFilter, so a caller may keep or change it without affecting others. Images are found
 * with Class.getResource. A missing resource is reported once and yields null, and getIcon turns
 * that into an empty icon.
 */
package com.t4l;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;

/** The company's file types and shared resources (paths are relative to the com/t4l package). */
public class Tech4Learning {
	/** Frames 5 projects and their older form. */
	public static final String F5D_FILE = "f5d";
	public static final String FRV_FILE = "frv";
	public static final String PIXIE_2_FILE = "pxi";
	public static final String PIXIE_2_TEMPLATE = "pxt";
	public static final String PIXIE_3_FILE = "px3";
	public static final String PIXIE_3_TEMPLATE = "pt3";
	public static final String TWIST_FILE = "twd";
	public static final String TWIST_TEMPLATE = "twt";
	public static final String IMAGEBLENDER_FILE = "ibd";
	public static final String IMAGEBLENDER_TEMPLATE = "ibt";

	/** The icon of every window; null leaves the system's. */
	public static Image frameIconImage;

	public static SuffixFileFilter getFRVBDFileFilter() {
		return new SuffixFileFilter(new String[] { F5D_FILE, FRV_FILE });
	}

	public static SuffixFileFilter getPixie2FileFilter() {
		return new SuffixFileFilter(new String[] { PIXIE_2_FILE, PIXIE_2_TEMPLATE });
	}

	public static SuffixFileFilter getTwistFileFilter() {
		return new SuffixFileFilter(new String[] { TWIST_FILE, TWIST_TEMPLATE });
	}

	public static SuffixFileFilter getIBFileFilter() {
		return new SuffixFileFilter(new String[] { IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE });
	}

	public static SuffixFileFilter getTextFileFilter() {
		return new SuffixFileFilter(new String[] { "txt", "rtf" });
	}

	/** Reads an image resource, or returns null (reporting why) if it can't be read. */
	public static BufferedImage getImage(String path) {
		// A path that starts with / is taken from the class-path root instead.
		URL url = Tech4Learning.class.getResource(path);
		if (url == null) {
			ErrorManager.printOnce("Tech4Learning: missing image \"" + path + "\"");
			return null;
		}
		// The cast holds because loadImage returns what ImageIO.read gives, which is a
		// BufferedImage or null.
		return (BufferedImage) Utilities.loadImage(url);
	}

	public static Icon getIcon(String path) {
		BufferedImage image = getImage(path);
		// An empty ImageIcon is returned instead of null, so callers can use the result without
		// checking.
		return image == null ? new ImageIcon() : new ImageIcon(image);
	}

	public static boolean isDebugging() {
		return Debugger.isDebugging();
	}
}
