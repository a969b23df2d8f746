package com.t4l.awt;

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

	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		super(image, anchor);
	}

	@Override
	public synchronized PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		if (lastContext == null || !xform.equals(lastTransform)) {
			lastContext = super.createContext(cm, deviceBounds, userBounds, xform, hints);
			lastTransform = new AffineTransform(xform);
		}
		final PaintContext c = lastContext;
		return new PaintContext() {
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
