/* Small replacement for outside code (com.xbric geometry): transforms between rectangles. */
package com.xbric.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** Transform helpers. */
public class TransformUtils {
	/** The transform that maps rectangle src onto rectangle dst. */
	public static AffineTransform createAffineTransform(Rectangle2D src, Rectangle2D dst) {
		double sx = src.getWidth() == 0 ? 1 : dst.getWidth() / src.getWidth();
		double sy = src.getHeight() == 0 ? 1 : dst.getHeight() / src.getHeight();
		AffineTransform t = AffineTransform.getTranslateInstance(dst.getX(), dst.getY());
		t.scale(sx, sy);
		t.translate(-src.getX(), -src.getY());
		return t;
	}
}
