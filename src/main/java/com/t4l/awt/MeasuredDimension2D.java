/*
 * A mutable width and height in doubles, usable wherever a Dimension2D is expected.
 */
package com.t4l.awt;

import java.awt.geom.Dimension2D;

/** A Dimension2D of double width and height. */
public class MeasuredDimension2D extends Dimension2D {
	private double width, height;

	public MeasuredDimension2D(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		// Prints as, for example, MeasuredDimension2D[10.0x2.5].
		return "MeasuredDimension2D[" + width + "x" + height + "]";
	}
}
