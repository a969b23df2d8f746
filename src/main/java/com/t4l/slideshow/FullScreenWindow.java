/*
 * Keeps one class-wide reference to the window last activated, read and written under the class
 * lock, so other code such as SlideShow can find it. activate sizes the window to the default
 * screen's bounds, shows it, and moves the focus later on the event queue. dispose clears the
 * reference only if it still points at this window, so disposing an older window leaves a newer
 * current one in place.
 */
package com.t4l.slideshow;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A window covering the whole screen for a show. At most one is current; it can be dismissed
 * (hidden, for example while a dialog is up) and activated again.
 */
public class FullScreenWindow extends JWindow {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays set while the window is hidden; only dispose on this same window clears it.
	 */
	private static FullScreenWindow current;
	private final Component content;

	public FullScreenWindow(Window owner, Component content) {
		super(owner);
		this.content = content;
		getContentPane().add(content);
	}

	/** The current full-screen window, shown or dismissed; null when there is none. */
	public static synchronized FullScreenWindow getFullScreenWindow() {
		return current;
	}

	/** Hides the current full-screen window, keeping it current so it can be activated again. */
	public static void dismissFullScreen() {
		// The static read is locked, but setVisible runs outside the lock.
		FullScreenWindow w = getFullScreenWindow();
		if (w != null) w.setVisible(false);
	}

	/** Shows this window over the whole screen and makes it current; focus goes to focus, or to the content. */
	public void activate(Component focus) {
		synchronized (FullScreenWindow.class) {
			current = this;
		}
		// Covers only the default screen, whichever screen the owner is on.
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds());
		setVisible(true);
		toFront();
		final Component c = focus != null ? focus : content;
		// Asked after the events already queued: a menu that started the show first hands the focus
		// back to its own window, which would otherwise keep it (and the keys).
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.requestFocusInWindow();
			}
		});
	}

	@Override
	public void dispose() {
		synchronized (FullScreenWindow.class) {
			if (current == this) current = null;
		}
		super.dispose();
	}
}
