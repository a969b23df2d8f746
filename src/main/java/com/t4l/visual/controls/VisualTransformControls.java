/*
 * Holds which of three handle behaviours the selection handles use, as an int mode that setMode
 * range-checks.
 */
package com.t4l.visual.controls;

import com.t4l.visual.swing.VisualCanvasPanel;

/** The handles on the selection; the mode says whether they move and resize, rotate or skew. */
public class VisualTransformControls extends VisualComponentControls {
	public static final int MODE_RESIZE = 0, MODE_ROTATE = 1, MODE_SKEW = 2;
	private int mode = MODE_RESIZE;

	public VisualTransformControls(VisualCanvasPanel panel) {
		super(panel);
	}

	public int getMode() {
		return mode;
	}

	/** Returns true when the mode changed. */
	public boolean setMode(int mode) {
		// Values outside 0..2 are refused; setting the current mode again returns false and
		// changes nothing.
		if (mode < MODE_RESIZE || mode > MODE_SKEW)
			throw new IllegalArgumentException("mode " + mode);
		if (this.mode == mode)
			return false;
		this.mode = mode;
		return true;
	}
}
