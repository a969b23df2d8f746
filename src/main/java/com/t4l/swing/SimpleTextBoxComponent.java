/*
 * Wraps a SimpleTextBox as a Swing component whose preferred size is the box's height at the width
 * given at construction.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/** Shows a SimpleTextBox wrapped to a fixed width. */
public class SimpleTextBoxComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	final SimpleTextBox text;
	final float width;

	public SimpleTextBoxComponent(SimpleTextBox text, float width) {
		this.text = text;
		this.width = width;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension((int) Math.ceil(width), (int) Math.ceil(text.getHeight(width)));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints at the actual width, which may differ from the constructed width, while the
		// preferred height still follows the constructed width.
		text.paint((Graphics2D) g, 0, 0, getWidth());
	}
}
