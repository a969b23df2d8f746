/*
 * A small replacement for outside code (com.bric.swing.DecoratedPanel), written from its
 * callers: a panel drawn as a rounded box with an inner shadow and highlight.
 */
package com.bric.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * A panel painted as a rounded box: its background, then a few strokes of shadow fading in
 * from the side the light comes from, highlight strokes on the other side, and a border.
 */
public class DecoratedPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	float shadowAngle = (float) (Math.PI / 2), shadowMaxBlend = .1f, highlightMaxBlend = .1f;
	int shadowStrokeCount = 2, highlightStrokeCount = 2, cornerSize = 8;
	Paint borderPaint = Color.gray;

	public DecoratedPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/** The color a fraction f of the way from c1 to c2. */
	public static Color blendColors(Color c1, Color c2, float f) {
		return new Color((int) (c1.getRed() + (c2.getRed() - c1.getRed()) * f),
				(int) (c1.getGreen() + (c2.getGreen() - c1.getGreen()) * f),
				(int) (c1.getBlue() + (c2.getBlue() - c1.getBlue()) * f),
				(int) (c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * f));
	}

	/** The direction (radians, PI/2 = from above) the shadow falls from. */
	public void setShadowAngle(float a) {
		shadowAngle = a;
		repaint();
	}

	public void setShadowMaxBlend(float f) {
		shadowMaxBlend = f;
		repaint();
	}

	public void setHighlightMaxBlend(float f) {
		highlightMaxBlend = f;
		repaint();
	}

	public void setShadowStrokeCount(int i) {
		shadowStrokeCount = i;
		repaint();
	}

	public void setHighlightStrokeCount(int i) {
		highlightStrokeCount = i;
		repaint();
	}

	public void setCornerSize(int i) {
		cornerSize = i;
		repaint();
	}

	public void setBorderPaint(Paint p) {
		borderPaint = p;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth() - 1, h = getHeight() - 1;
		RoundRectangle2D box = new RoundRectangle2D.Float(0, 0, w, h, cornerSize * 2, cornerSize * 2);
		g.setColor(getBackground());
		g.fill(box);
		g.clip(box);
		double dx = Math.cos(shadowAngle), dy = Math.sin(shadowAngle);
		for (int i = 0; i < shadowStrokeCount; i++) {
			float f = shadowMaxBlend * (shadowStrokeCount - i) / shadowStrokeCount;
			g.setColor(new Color(0, 0, 0, Math.min(1f, f)));
			g.setStroke(new BasicStroke(1));
			g.translate(dx * i, dy * i);
			g.draw(box);
			g.translate(-dx * i, -dy * i);
		}
		for (int i = 0; i < highlightStrokeCount; i++) {
			float f = highlightMaxBlend * (highlightStrokeCount - i) / highlightStrokeCount;
			g.setColor(new Color(1, 1, 1, Math.min(1f, f)));
			g.translate(-dx * (i + 1), -dy * (i + 1));
			g.draw(box);
			g.translate(dx * (i + 1), dy * (i + 1));
		}
		g.dispose();
		g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (borderPaint != null) {
			g.setPaint(borderPaint);
			g.draw(box);
		}
		g.dispose();
	}
}
