/*
 * Strokes a shape as a plain, optionally dashed line and adds triangular arrow heads to the ends
 * of each open subpath. createStrokedShape flattens the outline, collects each subpath's points,
 * and when a subpath ends passes its last two points (and, for ARROW_BOTH, its first two) to
 * addHead, which unions a head into the result area.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/** A line stroke with an arrow head at the end, or at both ends, of each open path. */
public class ArrowStroke implements Stroke, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public static final int ARROW_END = 1;
	public static final int ARROW_BOTH = 2;

	private final float width;
	private final int type;
	private final float[] dash;
	private final float dashPhase;

	public ArrowStroke(float width, int type) {
		this(width, type, null, 0);
	}

	public ArrowStroke(float width, int type, float[] dash, float dashPhase) {
		this.width = width;
		this.type = type;
		this.dash = dash == null ? null : dash.clone();
		this.dashPhase = dashPhase;
	}

	public float getLineWidth() {
		return width;
	}

	public int getType() {
		return type;
	}

	public Shape createStrokedShape(Shape s) {
		// Butt caps make the line stop at its end point, under the head.
		BasicStroke line = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, dashPhase);
		Area area = new Area(line.createStrokedShape(s));
		float[] c = new float[6];
		float[] pts = new float[0];
		int n = 0;
		// Flattening with tolerance 0.5 turns curves into lines, so every segment's end point is
		// in c[0], c[1].
		for (PathIterator i = s.getPathIterator(null, 0.5);; i.next()) {
			// Once the iterator is done a MOVETO is faked, so the last subpath is finished by the
			// same code as the others.
			int seg = i.isDone() ? PathIterator.SEG_MOVETO : i.currentSegment(c);
			if (seg == PathIterator.SEG_MOVETO || seg == PathIterator.SEG_CLOSE) {
				// A closed subpath gets no head, nor does one with a single point; every other
				// subpath gets a head at its end, and ARROW_BOTH adds one at its start.
				if (n >= 2 && seg != PathIterator.SEG_CLOSE) {
					addHead(area, pts[2 * n - 4], pts[2 * n - 3], pts[2 * n - 2], pts[2 * n - 1]);
					if (type == ARROW_BOTH)
						addHead(area, pts[2], pts[3], pts[0], pts[1]);
				}
				n = 0;
				if (i.isDone())
					break;
				if (seg == PathIterator.SEG_CLOSE)
					continue;
			}
			if (pts.length < 2 * n + 2)
				pts = java.util.Arrays.copyOf(pts, 2 * n + 32);
			pts[2 * n] = c[0];
			pts[2 * n + 1] = c[1];
			n++;
		}
		return area;
	}

	/** Adds a head at (x2,y2) pointing away from (x1,y1). */
	private void addHead(Area area, float x1, float y1, float x2, float y2) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		// The head grows with the line but is never under 6 units: width 1 gives 6, width 4 gives
		// 12. Its tip lies size/2 beyond the end point and its back corners lie size away, 2.5
		// radians either side of the direction.
		double size = Math.max(6, width * 3);
		GeneralPath head = new GeneralPath();
		head.moveTo(x2 + Math.cos(angle) * size / 2, y2 + Math.sin(angle) * size / 2);
		head.lineTo(x2 + Math.cos(angle + 2.5) * size, y2 + Math.sin(angle + 2.5) * size);
		head.lineTo(x2 + Math.cos(angle - 2.5) * size, y2 + Math.sin(angle - 2.5) * size);
		head.closePath();
		area.add(new Area(head));
	}
}
