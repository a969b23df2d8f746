/*
 * Paints its color as a swatch inset 5 pixels into a button and, instead of passing clicks
 * straight on, opens a JColorChooser on each click. Only a different color is stored and passed on
 * to the listeners.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.UIManager;

/** A swatch of a color; clicking it lets the user choose another, and action listeners hear the change. */
public class ColorWell extends JButton {
	private static final long serialVersionUID = 1L;
	private Color color;

	public ColorWell(Color color) {
		this.color = color;
		setPreferredSize(new Dimension(40, 22));
		setMinimumSize(new Dimension(22, 22));
		setFocusPainted(false);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
		repaint();
	}

	/** Action listeners hear each color the user chooses (not clicks that cancel). */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Blocks until the chooser closes; null means the user cancelled.
		Color c = JColorChooser.showDialog(this, UIManager.getString("ColorChooser.title"), color);
		// Picking the same color counts as no change, so listeners hear nothing.
		if (c == null || c.equals(color))
			return;
		setColor(c);
		super.fireActionPerformed(event);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A null color shows as white, and a disabled well shows light grey whatever its color.
		g.setColor(isEnabled() ? (color == null ? Color.white : color) : Color.lightGray);
		g.fillRect(5, 5, getWidth() - 10, getHeight() - 10);
		g.setColor(Color.darkGray);
		// The outline is one pixel smaller so it sits on the edge of the fill.
		g.drawRect(5, 5, getWidth() - 11, getHeight() - 11);
	}
}
