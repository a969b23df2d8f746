/*
 * Helpers the job tests share for driving the real frames window from a test thread. settings must
 * come first, so that the window reads its settings from the temp folder. open then builds the
 * window, and act, onEDT, onScreen and close each hop onto the event thread with invokeAndWait, so
 * each returns only once its work has run there. waitFor polls any condition while letting queued
 * events run, and find, shown and chooser search the live component tree for a control to drive.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.animation.VisualTreeAnimation;

/** Shared by the job tests: settings in a temp folder, a window opened and driven on the event thread. */
public class FramesTestSupport {
	/** Points settings, printed pages and media at folders under dir. */
	public static void settings(File dir) {
		// The properties are set before PreferenceManager.initialize, so anything it reads from
		// them already points inside dir; each test passes its own temp folder, so no run sees
		// another's settings.
		System.setProperty("t4l.settings.dir", new File(dir, "settings").getPath());
		System.setProperty("printer.standin.dir", new File(dir, "printed").getPath());
		PreferenceManager.initialize("prefs.properties", null);
	}

	/** Opens a window on the event thread; a null animation gives the default empty 4:3 one. */
	public static FRWindow open(final VisualTreeAnimation anim) throws Exception {
		final AtomicReference<FRWindow> w = new AtomicReference<FRWindow>();
		// The window is built on the event thread, as Swing requires; the AtomicReference carries
		// it out of the lambda, and invokeAndWait guarantees it is set before get is called.
		SwingUtilities.invokeAndWait(() -> w.set(new FRWindow(null, anim)));
		return w.get();
	}

	/** Performs one of the window's commands as its menu item would. */
	public static void act(final FRWindow w, final FRWindow.FRAction a) throws Exception {
		// The event's source is the window and its command is null, so an action that reads either
		// sees the same thing it would see from its menu item.
		SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, null)));
	}

	public static void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits up to 20 seconds for the condition, flushing the event queue between checks. */
	public static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// An empty task queued with invokeAndWait returns only after every event queued before
			// it has run, so each check sees the results of earlier events.
			SwingUtilities.invokeAndWait(() -> { });
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so one that becomes true right at the
		// 20 s deadline still passes; otherwise the test fails with what as its message.
		assertTrue(condition.getAsBoolean(), what);
	}

	/** The first showing component of a kind under c that passes the test, or null. */
	public static <T> T find(java.awt.Container c, Class<T> kind, java.util.function.Predicate<T> test) {
		for (java.awt.Component child : c.getComponents()) {
			// The search is depth first: a child is tested before its own children, so the first
			// match in component order wins.
			if (kind.isInstance(child) && child.isShowing() && test.test(kind.cast(child))) return kind.cast(child);
			if (child instanceof java.awt.Container) {
				T t = find((java.awt.Container) child, kind, test);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The first showing component of a kind in any window (a dialog, say) that passes the test, or null. */
	public static <T> T shown(Class<T> kind, java.util.function.Predicate<T> test) {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			T t = find(w, kind, test);
			if (t != null) return t;
		}
		return null;
	}

	/** The file dialog, once it shows. */
	public static javax.swing.JFileChooser chooser() throws Exception {
		waitFor(() -> shown(javax.swing.JFileChooser.class, c -> true) != null, "the file dialog shows");
		return shown(javax.swing.JFileChooser.class, c -> true);
	}

	/** Where a point of the frame shown in the window is on the screen, for a Robot. */
	public static java.awt.Point onScreen(final FRWindow w, final double x, final double y) throws Exception {
		final java.awt.Point[] p = new java.awt.Point[1];
		SwingUtilities.invokeAndWait(() -> {
			// calculateTransform maps frame coordinates to pixels of the content panel. Adding
			// that panel's screen origin and rounding gives a screen point; for example, a frame
			// point mapped to (100.4, 50.6) in a panel at (200, 300) gives (300, 351).
			java.awt.geom.Point2D q = w.preview.calculateTransform().transform(new java.awt.geom.Point2D.Double(x, y), null);
			java.awt.Point o = w.preview.getContentPanel().getLocationOnScreen();
			p[0] = new java.awt.Point(o.x + (int) Math.round(q.getX()), o.y + (int) Math.round(q.getY()));
		});
		return p[0];
	}

	public static void close(final FRWindow w) throws Exception {
		SwingUtilities.invokeAndWait(() -> w.dispose());
	}
}
