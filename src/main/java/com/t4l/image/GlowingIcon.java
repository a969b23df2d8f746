/*
 * Decorates another icon. paintIcon remembers every component that paints it, and while pulsing, a
 * Swing timer repaints those components every 50 ms. Each repaint draws a translucent yellow oval
 * behind the icon, with an alpha that rises and falls once per second.
 */
package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon that can pulse: while pulsing, a glow behind it brightens and fades about once a second.
 */
public class GlowingIcon implements Icon {
	private final Icon icon;
	/**
	 * Weak keys let components that are no longer referenced drop out of the set.
	 */
	private final Set<Component> painted = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());
	private final Timer timer = new Timer(50, e -> {
		// Iterates a copy so that repaints can add to the set during the loop.
		for (Component c : painted.toArray(new Component[0])) c.repaint();
	});
	private long start;

	public GlowingIcon(Icon icon) {
		this.icon = icon;
	}

	public void setPulsing(boolean pulsing) {
		if (pulsing == timer.isRunning()) return;
		if (pulsing) {
			// Resetting start makes each pulse begin at alpha 0.
			start = System.currentTimeMillis();
			timer.start();
		} else {
			timer.stop();
			// Repaints once more so the glow is erased.
			for (Component c : painted) c.repaint();
		}
	}


	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (c != null) painted.add(c);
		if (timer.isRunning()) {
			float phase = (System.currentTimeMillis() - start) % 1000 / 1000f;
			// Cosine curve: phase 0 gives alpha 0, phase 0.25 gives 0.3, and phase 0.5 gives the
			// peak of 0.6.
			float alpha = 0.6f * (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
			// Drawing on a copy of the Graphics keeps the composite and colour from leaking into
			// the wrapped icon's painting.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g2.setColor(new Color(0xffe060));
			g2.fillOval(x - 2, y - 2, getIconWidth() + 4, getIconHeight() + 4);
			g2.dispose();
		}
		icon.paintIcon(c, g, x, y);
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
