/*
 * Copies another Point2D's coordinates into a Point2D.Double subclass that declares a
 * serialVersionUID.
 */
package com.t4l.geom;

import java.awt.geom.Point2D;

/** A point that can be stored with a document's transient values. */
public class SerializablePoint2D extends Point2D.Double {
	private static final long serialVersionUID = 1L;

	public SerializablePoint2D(Point2D p) {
		super(p.getX(), p.getY());
	}
}
