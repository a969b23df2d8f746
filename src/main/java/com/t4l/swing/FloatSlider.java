/*
 * Maps an integer slider of 0 to 1000 onto a float range, linearly.
 */
package com.t4l.swing;

import javax.swing.JSlider;

/** A slider over a float range (in 1000 steps). */
public class FloatSlider extends JSlider {
	private static final long serialVersionUID = 1L;
	static final int STEPS = 1000;
	final float min, max;

	public FloatSlider(float min, float max) {
		super(0, STEPS, 0);
		this.min = min;
		this.max = max;
	}

	public float getFloatValue() {
		// With min 0 and max 2, a value of 250 gives 0.5, and setFloatValue(0.5) rounds back to
		// 250; the slider's model holds values beyond the range at its ends.
		return min + (max - min) * getValue() / STEPS;
	}

	public void setFloatValue(float f) {
		setValue(Math.round((f - min) / (max - min) * STEPS));
	}
}
