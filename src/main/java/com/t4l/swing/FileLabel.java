/*
 * Labels a file or a URL, showing the file name without its suffix or the URL's path, and supplies
 * its own picture: the file or URL read as an image, or a folder's index.png. Anything that can't
 * be read as an image falls back to ResourceLabel's default.
 */
package com.t4l.swing;

import com.t4l.io.MiscIO;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/** A ResourceLabel for a file or a URL; images show themselves, folders their index icon. */
public class FileLabel extends ResourceLabel {
	private static final long serialVersionUID = 1L;

	/** The file in a folder that holds the folder's own icon; it is not listed as an item. */
	public static final String INDEX_ICON = "index.png";

	/**
	 * @param strings unused here, may be null.
	 * @param showText whether the name is shown.
	 */
	public FileLabel(File file, Strings strings, boolean showText) {
		super(file, showText ? MiscIO.getFileNameWithoutSuffix(file) : "");
	}

	public FileLabel(URL url, Strings strings, boolean showPath) {
		super(url, showPath ? url.getPath() : "");
	}

	public File getFile() {
		return object instanceof File ? (File) object : null;
	}

	public URL getURL() {
		return object instanceof URL ? (URL) object : null;
	}

	@Override
	protected BufferedImage getDefaultImage() {
		try {
			File f = getFile();
			// A folder without index.png stays a directory, so the next step reads nothing for it.
			if (f != null && f.isDirectory()) {
				File index = new File(f, INDEX_ICON);
				if (index.exists())
					f = index;
			}
			// ImageIO.read returns null for data it can't decode. With neither a file nor a URL,
			// the URL branch gets null, and the exception it throws is caught.
			BufferedImage bi = f != null ? (f.isFile() ? ImageIO.read(f) : null) : ImageIO.read(getURL());
			if (bi != null)
				return bi;
		} catch (Exception e) {
			// not an image: the generic icon is used
		}
		return super.getDefaultImage();
	}
}
