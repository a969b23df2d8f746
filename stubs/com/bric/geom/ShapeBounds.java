/* Small replacement for outside code (com.bric geometry): tight bounds of a path, curves included. */
package com.bric.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/** Measures the exact bounds of a shape (not the hull of its control points). */
public class ShapeBounds {
	/** Throws EmptyPathException when the shape has no segments. */
	public static Rectangle2D getBounds(Shape shape) {
		PathIterator i = shape.getPathIterator(null, 0.0005);
		double[] c = new double[6];
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		boolean found = false;
		for (; !i.isDone(); i.next()) {
			if (i.currentSegment(c) == PathIterator.SEG_CLOSE)
				continue;
			found = true;
			minX = Math.min(minX, c[0]);
			minY = Math.min(minY, c[1]);
			maxX = Math.max(maxX, c[0]);
			maxY = Math.max(maxY, c[1]);
		}
		if (!found)
			throw new EmptyPathException();
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}
}
