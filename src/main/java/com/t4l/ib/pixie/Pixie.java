/*
 * Wraps a VisualImage in a VisualCanvas as big as its bounds, at least 1 by 1. The image is first
 * shifted by minus its bounds' corner, so bounds at (30,40) give a shift of (-30,-40).
 */
package com.t4l.ib.pixie;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.geom.Rectangle2D;

/** Helpers for pages imported from Pixie documents. */
public class Pixie {
	/** A canvas the size of the picture, holding it at the origin. */
	public static VisualCanvas createCanvas(VisualImage image) {
		Rectangle2D b = image.getBounds();
		VisualCanvas c = new VisualCanvas((float) Math.max(1, b.getWidth()), (float) Math.max(1, b.getHeight()));
		image.translate(-b.getX(), -b.getY());
		c.add(image);
		return c;
	}
}
