/*
 * Holds a fixed set of named shapes, all drawn in a 100 by 100 box and built once on first use.
 * Every public method calls initialize first, and getShape hands out copies, so callers never
 * change the stored shapes.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

/** The library of ready-made shapes (in a 100x100 box) offered by the shape tools. */
public class CoolShapes {
	/**
	 * Insertion order is kept, so getNames lists the shapes in the order initialize adds them.
	 */
	private static final Map<String, Shape> shapes = new LinkedHashMap<String, Shape>();

	/** Builds the library; later calls do nothing. */
	public static synchronized void initialize() {
		if (!shapes.isEmpty())
			return;
		shapes.put("rectangle", new Rectangle2D.Float(0, 0, 100, 100));
		shapes.put("roundRectangle", new RoundRectangle2D.Float(0, 0, 100, 100, 25, 25));
		shapes.put("ellipse", new Ellipse2D.Float(0, 0, 100, 100));
		shapes.put("triangle", polygon(3, 0));
		shapes.put("pentagon", polygon(5, 0));
		shapes.put("hexagon", polygon(6, 0));
		shapes.put("star", polygon(5, 0.4));
		GeneralPath heart = new GeneralPath();
		heart.moveTo(50, 100);
		heart.curveTo(-20, 45, 20, -15, 50, 25);
		heart.curveTo(80, -15, 120, 45, 50, 100);
		heart.closePath();
		shapes.put("heart", heart);
		GeneralPath arrow = new GeneralPath();
		// A shaft from y 30 to 70 reaching x 60, then a head with its tip at 100,50.
		arrow.moveTo(0, 30);
		arrow.lineTo(60, 30);
		arrow.lineTo(60, 0);
		arrow.lineTo(100, 50);
		arrow.lineTo(60, 100);
		arrow.lineTo(60, 70);
		arrow.lineTo(0, 70);
		arrow.closePath();
		shapes.put("arrow", arrow);
	}

	/** A regular polygon, or a star when inner (the inner radius as a fraction) is above 0. */
	private static Shape polygon(int points, double inner) {
		GeneralPath p = new GeneralPath();
		int n = inner > 0 ? points * 2 : points;
		for (int i = 0; i < n; i++) {
			double r = inner > 0 && i % 2 == 1 ? 50 * inner : 50;
			// Vertices start at the top (angle minus pi/2) and go round evenly about the centre
			// 50,50. For the star, n = 10 and the odd vertices use radius 50 × 0.4 = 20, the
			// others 50.
			double a = -Math.PI / 2 + 2 * Math.PI * i / n;
			float x = (float) (50 + r * Math.cos(a)), y = (float) (50 + r * Math.sin(a));
			if (i == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		p.closePath();
		return p;
	}

	public static synchronized String[] getNames() {
		initialize();
		return shapes.keySet().toArray(new String[shapes.size()]);
	}

	/** A copy of the named shape, or null when there is none. */
	public static synchronized Shape getShape(String name) {
		initialize();
		Shape s = shapes.get(name);
		// A GeneralPath copy, so the caller may edit or transform it freely.
		return s == null ? null : new GeneralPath(s);
	}
}
