/*
 * Paints its images as a stack fitted inside the insets, with the text on a line below, cut short
 * to the full width. Subclasses supply both the images and the text on every paint.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A thumbnail: pictures (the first in front, the others stacked behind it) fitted inside the
 * insets, with a caption under them.
 */
public abstract class ThumbnailComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	private Insets insets = new Insets(0, 0, 0, 0);

	public abstract String getText();

	public abstract BufferedImage[] getImages();

	public void setInsets(Insets i) {
		// Copied, so later changes to the caller's Insets do not alter this component.
		insets = (Insets) i.clone();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics(getFont() != null ? getFont() : UIManager.getFont("Label.font"));
		String text = getText();
		// A null text keeps no line free, giving the images the full inner height.
		int textHeight = text == null ? 0 : fm.getHeight();
		int w = getWidth() - insets.left - insets.right, h = getHeight() - insets.top - insets.bottom - textHeight;
		BufferedImage[] images = getImages();
		// Drawn from last to first, so the first image ends up on top.
		for (int i = images.length - 1; i >= 0; i--) {
			BufferedImage bi = images[i];
			if (bi == null)
				continue;
			// Image i is shifted 3i pixels right and down and fitted into the remaining area: in a
			// 103 by 83 inner area with i = 1, a 200 by 100 image gets k 0.5 and is drawn 100 by
			// 50 at x 3, y 18 from the inset corner.
			int off = 3 * i;
			// k is not capped at 1, so small images are enlarged to fill the area.
			double k = Math.min((w - off) / (double) bi.getWidth(), (h - off) / (double) bi.getHeight());
			int iw = (int) (bi.getWidth() * k), ih = (int) (bi.getHeight() * k);
			int x = insets.left + off + (w - off - iw) / 2, y = insets.top + off + (h - off - ih) / 2;
			g.drawImage(bi, x, y, iw, ih, null);
			g.setColor(Color.gray);
			g.drawRect(x, y, iw - 1, ih - 1);
		}
		if (text != null) {
			g.setFont(fm.getFont());
			g.setColor(getForeground());
			String s = text;
			// Drops two characters and appends an ellipsis on each pass, measured against the
			// whole width rather than the inset width.
			while (s.length() > 1 && fm.stringWidth(s) > getWidth())
				s = s.substring(0, s.length() - 2) + "\u2026";
			g.drawString(s, (getWidth() - fm.stringWidth(s)) / 2, getHeight() - insets.bottom - fm.getDescent());
		}
		g.dispose();
	}
}
