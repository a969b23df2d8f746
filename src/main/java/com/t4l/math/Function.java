/*
 * Implementations map one double to another; LinearFunction and MinFunction build on it.
 */
package com.t4l.math;

/** A function of one variable. */
public interface Function {
	double evaluate(double x);
}
