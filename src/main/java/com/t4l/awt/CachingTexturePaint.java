/*
 * Wraps TexturePaint so that fills with an unchanged transform share one paint context.
 * createContext compares the transform with the one last seen and builds a new context only when
 * it differs, and each caller gets a thin wrapper that forwards to the shared context. The image
 * is converted to ARGB before the superclass sees it.
 */
package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * A TexturePaint that reuses its last paint context when asked again with the same transform,
 * so repeated fills of one texture do not rebuild it.
 */
public class CachingTexturePaint extends TexturePaint {
	private AffineTransform lastTransform;
	private PaintContext lastContext;

	/** The image is used as TYPE_INT_ARGB (copied if it is not), as the shape renderers need. */
	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		super(toARGB(image), anchor);
	}

	private static BufferedImage toARGB(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_ARGB)
			return image;
		BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = argb.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return argb;
	}

	@Override
	public synchronized PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		if (lastContext == null || !xform.equals(lastTransform)) {
			lastContext = super.createContext(cm, deviceBounds, userBounds, xform, hints);
			// A copy, so a caller changing its transform afterwards cannot alter the cache key.
			lastTransform = new AffineTransform(xform);
		}
		final PaintContext c = lastContext;
		return new PaintContext() {
			// Doing nothing here keeps the shared context usable after a renderer disposes its
			// wrapper.
			public void dispose() {
			}

			public ColorModel getColorModel() {
				return c.getColorModel();
			}

			public java.awt.image.Raster getRaster(int x, int y, int w, int h) {
				return c.getRaster(x, y, w, h);
			}
		};
	}
}
