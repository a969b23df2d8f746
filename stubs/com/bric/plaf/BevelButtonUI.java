/*
 * A small replacement for outside code (com.bric.plaf.BevelButtonUI), written from its callers:
 * a button look of a bevelled, gently shaded box, joined to its neighbours inside a ButtonCluster.
 */
package com.bric.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/** Paints buttons as shaded, bevelled boxes; pressed and selected ones darker. */
public class BevelButtonUI extends BasicButtonUI {
	/** Client property set by ButtonCluster: "first", "middle", "last" or "only". */
	public static final String POSITION = "BevelButtonUI.position";

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth() - 1, h = c.getHeight() - 1;
		Shape shape = outline(String.valueOf(c.getClientProperty(POSITION)), w, h);
		boolean down = b.getModel().isPressed() || b.getModel().isSelected();
		Color top = down ? new Color(0xb8b8b8) : new Color(0xfafafa);
		Color bottom = down ? new Color(0xd0d0d0) : new Color(0xdcdcdc);
		g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
		g.fill(shape);
		g.setColor(new Color(0x8a8a8a));
		g.draw(shape);
		g.dispose();
		super.paint(g0, c);
	}

	private static Shape outline(String position, int w, int h) {
		RoundRectangle2D round = new RoundRectangle2D.Float(0, 0, w, h, 8, 8);
		if (position.equals("middle"))
			return new Rectangle2D.Float(0, 0, w, h);
		Area a = new Area(round);
		if (position.equals("first"))
			a.add(new Area(new Rectangle2D.Float(w / 2f, 0, w / 2f, h)));
		else if (position.equals("last"))
			a.add(new Area(new Rectangle2D.Float(0, 0, w / 2f, h)));
		return a;
	}
}
