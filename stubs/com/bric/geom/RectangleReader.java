/* Small replacement for outside code (com.bric geometry): recognises shapes that are plain rectangles. */
package com.bric.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/** Tells whether a shape is an axis-aligned rectangle. */
public class RectangleReader {
	/** Returns the rectangle the shape traces, or null if it is anything else. */
	public static Rectangle2D convert(Shape shape) {
		if (shape == null)
			return null;
		if (shape instanceof Rectangle2D)
			return (Rectangle2D) ((Rectangle2D) shape).clone();
		double[] xs = new double[5], ys = new double[5];
		double[] c = new double[6];
		int n = 0;
		boolean closed = false;
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
			int type = i.currentSegment(c);
			if (closed)
				return null;
			if (type == PathIterator.SEG_CLOSE) {
				closed = true;
			} else if ((type == PathIterator.SEG_MOVETO) == (n == 0) && (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)) {
				if (n == 5)
					return null;
				xs[n] = c[0];
				ys[n] = c[1];
				n++;
			} else {
				return null;
			}
		}
		if (n == 5 && xs[4] == xs[0] && ys[4] == ys[0])
			n = 4;
		if (n != 4)
			return null;
		for (int a = 0; a < 4; a++) {
			int b = (a + 1) % 4;
			if (xs[a] != xs[b] && ys[a] != ys[b])
				return null;
		}
		double minX = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
		double maxX = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
		double minY = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
		double maxY = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}
}
