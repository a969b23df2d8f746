/*
 * Lets code read and replace the paint an object is filled with.
 */
package com.t4l.awt;

import java.awt.Paint;

/** An object painted with a fill. */
public interface Fillable {
	Paint getFill();

	void setFill(Paint p);
}
