/*
 * Combines two functions by evaluating both at each x and returning the smaller result.
 */
package com.t4l.math;

/** The lesser of two functions at each point. */
public class MinFunction implements Function {
	private final Function f1, f2;

	public MinFunction(Function f1, Function f2) {
		this.f1 = f1;
		this.f2 = f2;
	}

	public double evaluate(double x) {
		return Math.min(f1.evaluate(x), f2.evaluate(x));
	}
}
