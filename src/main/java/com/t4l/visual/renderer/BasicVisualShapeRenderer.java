/*
 * Paints a VisualShape in two passes, fill first and stroke on top, each skipped when its flag is
 * off.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualShape;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Map;

/** Paints a shape: its fill, then its stroke (drawn in the parent's space). */
public class BasicVisualShapeRenderer extends VisualMemberRenderer<VisualShape> {
	@Override
	public void paintMember(Graphics2D g, VisualShape shape, Map<RenderOption, Object> options) {
		paintFill(g, shape);
		paintStroke(g, shape);
	}

	/** Fills the outline, in the shape's own space. */
	public void paintFill(Graphics2D g, VisualShape shape) {
		// Lines get no fill even with fill switched on.
		if (shape.isFillActive() && !shape.isLine()) {
			g.setPaint(shape.getFill());
			g.fill(shape.getUntransformedOutline(false));
		}
	}

	/** Fills the stroked outline: g is in the shape's own space, the stroke in the parent's. */
	public void paintStroke(Graphics2D g, VisualShape shape) {
		if (shape.isStrokeActive()) {
			// A copy of g is taken back out of the shape's space by the inverse transform so the
			// stroked shape, built in parent space, lands in place; disposing the copy leaves g's
			// transform untouched.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.transform(shape.getInverseTransform());
			g2.setPaint(shape.getStrokePaint());
			Shape s = shape.getStrokedShape(true);
			g2.fill(s);
			g2.dispose();
		}
	}
}
