/*
 * Turns a URL into an Image and any Image into a BufferedImage; both methods return null rather
 * than throw. loadImage reports a null URL once and logs each read failure. makeBufferedImage
 * draws an image that isn't already buffered onto a new ARGB image after waiting for it to load.
 */
package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.t4l.error.ErrorManager;

/** Image helpers used at start-up. */
public class Utilities {
	/** Reads an image, or returns null (reporting why) if it can't be read. */
	public static Image loadImage(URL url) {
		if (url == null) {
			ErrorManager.printOnce("Utilities: no image to load");
			return null;
		}
		try {
			// ImageIO.read also returns null when no reader knows the format.
			return ImageIO.read(url);
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/** The image itself if it is a BufferedImage, else a fully loaded ARGB copy of it. */
	public static BufferedImage makeBufferedImage(Image image) {
		// null and BufferedImage input are returned unchanged, not copied.
		if (image == null || image instanceof BufferedImage) return (BufferedImage) image;
		image = new ImageIcon(image).getImage(); // waits until it is loaded
		// getWidth and getHeight give -1 while the size is unknown, so each side is kept at least
		// 1, because a BufferedImage can't be 0 or less.
		BufferedImage bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
