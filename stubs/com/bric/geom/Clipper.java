/* Small replacement for outside code (com.bric geometry): clips shapes to rectangles. */
package com.bric.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/** Clips a shape to a rectangle. */
public class Clipper {
	public static GeneralPath clipToRect(Shape shape, Rectangle2D r) {
		return clipToRect(shape, null, r);
	}

	/** Transforms the shape (when t is not null) and keeps the part inside r. */
	public static GeneralPath clipToRect(Shape shape, AffineTransform t, Rectangle2D r) {
		GeneralPath p = new GeneralPath(shape);
		if (t != null)
			p.transform(t);
		Rectangle2D b = p.getBounds2D();
		if (r.contains(b))
			return p;
		Area a = new Area(p);
		a.intersect(new Area(r));
		return new GeneralPath(a);
	}
}
