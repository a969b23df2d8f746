/*
 * A small replacement for outside code (com.bric.math.Length), written from its callers:
 * a length with a unit (inches or centimeters).
 */
package com.bric.math;

/** A length measured in a unit; it can be read in any unit and changed to another. */
public class Length implements Cloneable {
	/** A unit of length. */
	public static class Unit {
		final String name, abbreviation;
		final double inches;

		Unit(String name, String abbreviation, double inches) {
			this.name = name;
			this.abbreviation = abbreviation;
			this.inches = inches;
		}

		public String getAbbreviation() {
			return abbreviation;
		}

		public String toString() {
			return name;
		}
	}

	public static final Unit INCH = new Unit("inch", "in", 1);
	public static final Unit CENTIMETER = new Unit("centimeter", "cm", 1 / 2.54);

	private double value;
	private Unit unit;

	public Length(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	public Unit getUnit() {
		return unit;
	}

	/** Expresses this same length in another unit. */
	public void setUnit(Unit u) {
		value = getValue(u);
		unit = u;
	}

	/** This length in the unit given. */
	public double getValue(Unit u) {
		return value * unit.inches / u.inches;
	}

	public double getValue() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof Length && Math.abs(((Length) o).getValue(INCH) - getValue(INCH)) < 1e-9;
	}

	public int hashCode() {
		return Double.valueOf(Math.round(getValue(INCH) * 1e6)).hashCode();
	}

	public Length clone() {
		return new Length(value, unit);
	}

	public String toString() {
		return new java.text.DecimalFormat("0.##").format(value) + " " + unit.abbreviation;
	}
}
