/*
 * Lets code that changes what is shown ask for a repaint of one object, several objects, a
 * rectangle or everything.
 */
package com.t4l.awt;

import java.awt.Rectangle;

/** Something that can repaint the areas where objects are shown. */
public interface Repaintable {
	/** The area the given objects cover on screen. */
	Rectangle getBounds(Object[] objects);

	void repaint(Object obj);

	void repaint(Object[] objects);

	void repaint(Rectangle r);

	void repaintAll();
}
