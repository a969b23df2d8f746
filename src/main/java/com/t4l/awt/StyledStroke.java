/*
 * Outlines shapes as a marker would, by delegating to a BasicStroke of the stored width with round
 * caps and joins, made anew on each call.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;

/** A stroke of a given width drawn with round ends and joins, like a marker. */
public class StyledStroke implements Stroke, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	public final float width;

	public StyledStroke(float width) {
		this.width = width;
	}

	public Shape createStrokedShape(Shape s) {
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(s);
	}
}
