/*
 * Holds only the Unit enum, which names pixels, inches and centimetres.
 */
package com.t4l.math;

/** Units of length a canvas can be measured in. */
public class UnitConversion {
	/** A unit of length. */
	public enum Unit {
		PIXELS, INCHES, CENTIMETERS
	}
}
