/*
 * Checks that grouping shapes with VisualGroup and then ungrouping them leaves each member's
 * outline where it was, including a rotated member and a group that was moved. Each test puts a
 * rectangle and an ellipse on a canvas and records the outlines it expects before grouping. It
 * then builds the group through VisualGroup.factory, adds it to the canvas, checks the group,
 * ungroups it and compares each returned member against its recorded outline with
 * assertSameOutline.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bric.geom.ShapeBounds;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/** Grouping and ungrouping members keeps their outlines. */
public class VisualGroupTest {
	/**
	 * Bounds must agree within 0.01. Containment is then sampled on a 3-unit grid over the
	 * expected bounds, at cell centres offset by 0.5 so that no sample sits exactly on an integer
	 * edge. For the 50x40 rectangle at (10,10), x runs 10,13,...,58 and y runs 10,13,...,49,
	 * giving 17x14 sample points.
	 */
	static void assertSameOutline(Shape expected, Shape actual) {
		Rectangle2D e = expected.getBounds2D(), a = actual.getBounds2D();
		assertEquals(e.getX(), a.getX(), 0.01);
		assertEquals(e.getY(), a.getY(), 0.01);
		assertEquals(e.getWidth(), a.getWidth(), 0.01);
		assertEquals(e.getHeight(), a.getHeight(), 0.01);
		for (double x = e.getMinX(); x < e.getMaxX(); x += 3)
			for (double y = e.getMinY(); y < e.getMaxY(); y += 3)
				assertEquals(expected.contains(x + 0.5, y + 0.5), actual.contains(x + 0.5, y + 0.5), "at " + x + "," + y);
	}

	@Test
	public void groupAndUngroupKeepOutlines() {
		VisualCanvas canvas = new VisualCanvas(400, 300);
		VisualShape a = new VisualShape(new Rectangle2D.Float(10, 10, 50, 40));
		VisualShape b = new VisualShape(new Ellipse2D.Float(100, 60, 80, 50));
		// Rotates 0.3 radians about the ellipse centre (100+40, 60+25), so this member carries a
		// transform that is not a plain translation.
		b.transform(AffineTransform.getRotateInstance(0.3, 140, 85));
		canvas.add(a);
		canvas.add(b);
		// Recorded before grouping, so the later comparison shows that grouping and ungrouping
		// changed nothing.
		Shape oa = a.getOutline(false), ob = b.getOutline(false);

		VisualGroup g = VisualGroup.factory.create(new VisualMember[] { a, b });
		canvas.add(g);
		// a and b were added first, yet the test expects one child once the group is added, so the
		// group takes their place.
		assertEquals(1, canvas.getChildCount());
		assertSame(g, a.getParent());
		// The group's bounds must cover the union of both members' bounds, allowing 0.5 of slack.
		Rectangle2D union = ShapeBounds.getBounds(oa).createUnion(ShapeBounds.getBounds(ob));
		Rectangle2D gb = g.getOutline(false).getBounds2D();
		assertTrue(gb.getWidth() >= union.getWidth() - 0.5 && gb.getHeight() >= union.getHeight() - 0.5, gb + " " + union);
		// (35,30) is the rectangle's centre and (140,85) the ellipse's centre. (80,200) lies below
		// both shapes.
		assertTrue(g.getOutline(false).contains(35, 30) && g.getOutline(false).contains(140, 85));
		assertTrue(!g.getOutline(false).contains(80, 200));

		// Members are expected back in the order they were passed to create.
		VisualMember[] members = g.ungroup();
		assertEquals(2, members.length);
		assertSameOutline(oa, members[0].getOutline(false));
		assertSameOutline(ob, members[1].getOutline(false));
	}

	@Test
	public void aMovedGroupMovesItsMembers() {
		VisualCanvas canvas = new VisualCanvas(400, 300);
		VisualShape a = new VisualShape(new Rectangle2D.Float(10, 10, 50, 40));
		VisualShape b = new VisualShape(new Ellipse2D.Float(100, 60, 80, 50));
		canvas.add(a);
		canvas.add(b);
		AffineTransform move = AffineTransform.getTranslateInstance(30, 20);
		// The expected outlines are the originals shifted by the same (30,20) that the group is
		// moved by below.
		Shape oa = move.createTransformedShape(a.getOutline(false)), ob = move.createTransformedShape(b.getOutline(false));

		VisualGroup g = VisualGroup.factory.create(new VisualMember[] { a, b });
		canvas.add(g);
		Rectangle2D before = g.getBounds();
		g.translate(30, 20);
		Rectangle2D after = g.getBounds();
		assertEquals(before.getX() + 30, after.getX(), 0.01);
		assertEquals(before.getY() + 20, after.getY(), 0.01);

		VisualMember[] members = g.ungroup();
		assertSameOutline(oa, members[0].getOutline(false));
		assertSameOutline(ob, members[1].getOutline(false));
	}
}
