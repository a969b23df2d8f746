/*
 * Wraps a string into lines at a given width and paints them stacked top to bottom, in one font
 * and colour with optional text antialiasing. getHeight and paint both rebuild the layout from the
 * current text on every call, so they agree whenever they are given the same width.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/** A block of plain text wrapped to a width and painted in one font and colour. */
public class SimpleTextBox {
	public static final int LEFT = 0, CENTER = 1, RIGHT = 2;

	private Font font;
	private String text;
	private Color color;
	private boolean antialiased;
	private int alignment = LEFT;

	public SimpleTextBox(Font font, String text, Color color, boolean antialiased) {
		this.font = font;
		this.text = text;
		this.color = color;
		this.antialiased = antialiased;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** LEFT (0), CENTER (1) or RIGHT (2). */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return alignment;
	}

	private FontRenderContext frc() {
		return new FontRenderContext(null, antialiased, true);
	}

	/** The lines the text breaks into at this width; each paragraph starts a new line. */
	private List<TextLayout> layout(float width) {
		List<TextLayout> lines = new ArrayList<TextLayout>();
		// The limit of -1 keeps trailing empty strings, so "a\n" gives two lines with the second
		// blank, and null text gives one blank line.
		for (String para : (text == null ? "" : text).split("\n", -1)) {
			if (para.length() == 0) {
				// A blank paragraph becomes a layout of one space, so it still takes up a full
				// line's height.
				lines.add(new TextLayout(" ", font, frc()));
				continue;
			}
			AttributedString as = new AttributedString(para);
			as.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), frc());
			// The width is clamped to at least 1 for each break, and each layout moves the
			// measurer on until the paragraph is used up.
			while (m.getPosition() < para.length())
				lines.add(m.nextLayout(Math.max(1, width)));
		}
		return lines;
	}

	/** The height the text needs when wrapped to this width. */
	public float getHeight(float width) {
		float h = 0;
		for (TextLayout l : layout(width))
			h += l.getAscent() + l.getDescent() + l.getLeading();
		return h;
	}

	/** Paints the text wrapped to width with its top left at (x,y). */
	public void paint(Graphics2D g, float x, float y, float width) {
		g = (Graphics2D) g.create();
		g.setColor(color);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		for (TextLayout l : layout(width)) {
			y += l.getAscent();
			float dx = alignment == CENTER ? (width - l.getAdvance()) / 2 : alignment == RIGHT ? width - l.getAdvance() : 0;
			l.draw(g, x + dx, y);
			y += l.getDescent() + l.getLeading();
		}
		g.dispose();
	}
}
