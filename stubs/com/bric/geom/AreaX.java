/* Small replacement for outside code (com.bric geometry): an Area with the extra calls the project makes. */
package com.bric.geom;

import java.awt.Shape;
import java.awt.geom.Area;

/** An Area that can also subtract any Shape. */
public class AreaX extends Area {
	public AreaX() {
	}

	public AreaX(Shape s) {
		super(s);
	}

	public void subtract(Shape s) {
		subtract(s instanceof Area ? (Area) s : new Area(s));
	}

	@Override
	public Object clone() {
		return new AreaX(this);
	}
}
