/*
 * Draws a one-pixel line on each side switched on in the constructor, and reserves one pixel of
 * inset for those sides only.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line along some of a component's sides.
 */
public class PartialLineBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private final Color color;
	private final boolean top, left, bottom, right;

	public PartialLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right) {
		this.color = color;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(color);
		// The minus one keeps each line inside the area, since pixel columns run from x to
		// x+width-1.
		if (top) g.drawLine(x, y, x + width - 1, y);
		if (left) g.drawLine(x, y, x, y + height - 1);
		if (bottom) g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		if (right) g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// The insets match the painted sides, so laid-out content sits clear of each drawn line.
		return new Insets(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0);
	}
}
