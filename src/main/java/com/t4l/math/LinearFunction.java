/*
 * Stores one point and the slope, and computes y from x or x from y on the line.
 */
package com.t4l.math;

/** The straight line through two points. */
public class LinearFunction implements Function {
	/** Infinite when both points have the same x. */
	public final double slope;
	private final double x1, y1;

	public LinearFunction(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		// Points (0, 1) and (2, 5) give a slope of 2; evaluate(3) is 7 and evaluateInverse(7) is
		// 3.
		slope = (y2 - y1) / (x2 - x1);
	}

	public double evaluate(double x) {
		return y1 + slope * (x - x1);
	}

	/** The x at which the line reaches y. */
	public double evaluateInverse(double y) {
		return x1 + (y - y1) / slope;
	}
}
