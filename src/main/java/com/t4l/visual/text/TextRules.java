/*
 * Holds one program-wide rules object, which setDefault swaps and get returns. Its
 * doFormatNewTextBox caps a new box's width and sets the box's text colour from the canvas fill,
 * and subclasses build on that method.
 */
package com.t4l.visual.text;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/** How new text boxes are laid out on a canvas. The program sets its own rules at start. */
public class TextRules {
	private static TextRules rules = new TextRules();

	public static TextRules get() {
		return rules;
	}

	public static void setDefault(TextRules r) {
		rules = r;
	}

	/** Fits the box's width inside the canvas and picks a text colour that shows on its fill. */
	public void doFormatNewTextBox(VisualTextBox box, VisualCanvas canvas) {
		Rectangle2D b = box.getBounds();
		// The width is capped at 40 less than the canvas and floored at 20, so a 300-wide box on a
		// 200-wide canvas becomes 160.
		double w = Math.min(b.getWidth(), canvas.getWidth() - 40);
		box.setUntransformedBounds(new Rectangle2D.Double(b.getX(), b.getY(), Math.max(20, w), 0));
		// An inactive fill, or a fill that is not a plain Color such as a gradient, leaves the
		// box's fill unchanged.
		Paint fill = canvas.isFillActive() ? canvas.getFill() : null;
		if (fill instanceof Color) {
			Color c = (Color) fill;
			// This is weighted brightness times 1000, and anything below 128000 counts as dark;
			// pure blue (0, 0, 255) gives 29070 and so gets white text.
			boolean dark = c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114 < 128000;
			box.setFill(dark ? Color.white : Color.black);
		}
	}
}
