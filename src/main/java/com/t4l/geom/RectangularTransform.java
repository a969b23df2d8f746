/*
 * Holds an axis-aligned map x' = scaleX*x + translateX, y' = scaleY*y + translateY. It can be
 * built from four numbers, from a pair of rectangles, or from an AffineTransform that has no shear
 * terms. The four values are final, so an instance never changes after construction.
 * createAffineTransform turns it back into a general AffineTransform for drawing.
 */
package com.t4l.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/** A transform that only scales and translates, so rectangles stay upright rectangles. */
public class RectangularTransform implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Thrown for a transform that rotates or shears. */
	public static class NonRectangularTransformException extends Exception {
		private static final long serialVersionUID = 1L;

		public NonRectangularTransformException(String msg) {
			super(msg);
		}
	}

	private final double scaleX, scaleY, translateX, translateY;

	/** The identity. */
	public RectangularTransform() {
		this(1, 1, 0, 0);
	}

	public RectangularTransform(double scaleX, double scaleY, double translateX, double translateY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}

	/** Maps one rectangle onto another. */
	public RectangularTransform(Rectangle2D src, Rectangle2D dst) {
		// Solves dst = src*scale + translate for each axis, so src must have nonzero width and
		// height. Example: src (10,20,100,50) to dst (0,0,200,100) gives scale 2,2 and translate
		// -20,-40, so src's left edge 10 maps to 10*2-20 = 0.
		scaleX = dst.getWidth() / src.getWidth();
		scaleY = dst.getHeight() / src.getHeight();
		translateX = dst.getX() - src.getX() * scaleX;
		translateY = dst.getY() - src.getY() * scaleY;
	}

	public RectangularTransform(AffineTransform t) throws NonRectangularTransformException {
		// Only the shear terms are tested, so flips and negative scales are accepted. The
		// exception message is the rejected transform's text.
		if (t.getShearX() != 0 || t.getShearY() != 0) throw new NonRectangularTransformException(t.toString());
		scaleX = t.getScaleX();
		scaleY = t.getScaleY();
		translateX = t.getTranslateX();
		translateY = t.getTranslateY();
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public double getTranslateX() {
		return translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	public AffineTransform createAffineTransform() {
		// The matrix arguments are m00, m10, m01, m11, m02, m12, so the two zeros are the shear
		// terms.
		return new AffineTransform(scaleX, 0, 0, scaleY, translateX, translateY);
	}

	@Override
	public String toString() {
		return "RectangularTransform[ scaleX=" + scaleX + " scaleY=" + scaleY + " translateX=" + translateX
				+ " translateY=" + translateY + " ]";
	}
}
