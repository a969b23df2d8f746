/*
 * Formats a new text box by the base rules, then resets its width to two thirds of the canvas (600
 * wide gives 400) and centres it on the canvas.
 */
package com.t4l.visual.text;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.Rectangle2D;

/** The rules of Frames: a new box spans the middle two thirds of the canvas, centred on it. */
public class PixieTextRules extends TextRules {
	@Override
	public void doFormatNewTextBox(VisualTextBox box, VisualCanvas canvas) {
		super.doFormatNewTextBox(box, canvas);
		Rectangle2D b = box.getBounds();
		box.setUntransformedBounds(new Rectangle2D.Double(b.getX(), b.getY(), canvas.getWidth() * 2 / 3.0, 0));
		canvas.center(box);
	}
}
