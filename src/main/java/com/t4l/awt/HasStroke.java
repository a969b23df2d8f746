/*
 * Groups what an outline needs: the stroke, its paint, whether it is drawn, and the area it
 * covers.
 */
package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/** An object whose outline can be drawn with a stroke. */
public interface HasStroke {
	Stroke getStroke();

	void setStroke(Stroke s);

	Paint getStrokePaint();

	void setStrokePaint(Paint p);

	boolean isStrokeActive();

	void setStrokeActive(boolean b);

	/** The area the stroke covers, in the object's untransformed space. */
	Shape getStrokedShape();
}
