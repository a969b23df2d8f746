/*
 * Creates an undecorated window sized to a picture and centred on screen, which paints the picture
 * with one line of text near its bottom-left corner. createAndShowSplashScreen builds and shows
 * the window on the event thread and records it as the current screen. setDisplayText updates that
 * screen from any thread, and dispose clears the record.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.t4l.Application;

/** The window shown while the application starts: a picture with a line of progress text. */
public class SplashScreen extends JWindow {
	private static final long serialVersionUID = 1L;
	private static SplashScreen current;

	final BufferedImage image;
	/**
	 * Volatile, so text set off the event thread is seen by the painting code.
	 */
	volatile String text = "";

	SplashScreen(BufferedImage image) {
		this.image = image;
		setContentPane(new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g0) {
				Graphics2D g = (Graphics2D) g0;
				g.drawImage(SplashScreen.this.image, 0, 0, null);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(new Font("Dialog", Font.PLAIN, 11));
				g.setColor(Application.SPLASH_SCREEN_TEXT_COLOR);
				g.drawString(text, 10, getHeight() - 10);
			}
		});
		getContentPane().setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		pack();
		setLocationRelativeTo(null);
	}

	/** Shows a splash screen of the image; it becomes the one setDisplayText writes to. */
	public static SplashScreen createAndShowSplashScreen(final BufferedImage image) {
		// A one-slot array, because the Runnable cannot assign a local variable of this method.
		final SplashScreen[] s = new SplashScreen[1];
		Runnable r = new Runnable() {
			public void run() {
				s[0] = new SplashScreen(image);
				s[0].setVisible(true);
			}
		};
		try {
			// invokeAndWait throws when called on the event thread, so on that thread the work
			// runs directly.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		current = s[0];
		return s[0];
	}

	/** Shows a line of text on the current splash screen, if there is one. */
	public static void setDisplayText(String text) {
		SplashScreen s = current;
		if (s == null)
			return;
		s.text = text == null ? "" : text;
		s.repaint();
	}

	@Override
	public void dispose() {
		// Clears current only if it still points here, so disposing an older screen leaves a newer
		// one in place.
		if (current == this)
			current = null;
		super.dispose();
	}
}
