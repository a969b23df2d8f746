/*
 * Exposes the panel's shape commit as a control; constructing one registers it on the panel
 * through the base constructor, so lookups by type can find it.
 */
package com.t4l.visual.controls;

import com.t4l.visual.swing.VisualCanvasPanel;

/** The control through which shapes drawn on the panel are added to its canvas. */
public class ShapeAddingMode extends VisualComponentControls {
	public ShapeAddingMode(VisualCanvasPanel panel) {
		super(panel);
	}

	/** Adds the shape being drawn, if any; with keepMode the panel stays in its drawing mode. */
	public void commitShape(boolean keepMode) {
		panel.commitShape(keepMode);
	}
}
