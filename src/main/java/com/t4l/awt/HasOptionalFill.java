/*
 * Adds an on/off switch for a fill, independent of the paint itself.
 */
package com.t4l.awt;

/** A fillable object whose fill can be switched off. */
public interface HasOptionalFill extends Fillable {
	boolean isFillActive();

	void setFillActive(boolean b);
}
