/*
 * Lets an object take an affine transform, either composed with its own or in its place.
 */
package com.t4l.awt;

import java.awt.geom.AffineTransform;

/** An object that can take an arbitrary affine transform. */
public interface CanTransform {
	/** Applies t after the object's current transform. */
	void transform(AffineTransform t);

	void setTransform(AffineTransform t);
}
