/*
 * Gathers static helpers the drawing code shares: running work on or off the event dispatch
 * thread, measuring and moving shapes, painting visual members into an image, and saving an
 * image's pixels to a file and reading them back. The thread helpers check
 * EventQueue.isDispatchThread so that work meant for the event thread runs at once when already
 * there, and a wait is never made on that thread. paint uses the member bounds helper when no
 * bounds are given, and cache and uncache share one raw file format.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import com.bric.geom.EmptyPathException;
import com.bric.geom.ShapeBounds;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

/** Helpers for threads, shapes, images and components. */
public class MiscAWT {
	public static void invokeLater(Runnable r) {
		EventQueue.invokeLater(r);
	}

	/** Runs <code>r</code> on the event dispatch thread and waits for it (at once if already on it). */
	public static void invokeAndWait(Runnable r) throws InterruptedException, InvocationTargetException {
		// EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so there
		// the runnable is run directly.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeAndWait(r);
		}
	}

	public static void runInEventDispatchThread(boolean wait, Runnable r) {
		runInEventDispatchThread(wait, true, r);
	}

	/**
	 * Runs <code>r</code> on the event dispatch thread: now if this is that thread, else queued,
	 * waiting for it if <code>wait</code>. When waiting, an exception thrown by <code>r</code>
	 * reaches the caller if <code>rethrow</code>; otherwise it is only printed.
	 */
	public static void runInEventDispatchThread(boolean wait, boolean rethrow, Runnable r) {
		try {
			if (EventQueue.isDispatchThread()) {
				r.run();
			} else if (wait) {
				EventQueue.invokeAndWait(r);
			} else {
				EventQueue.invokeLater(r);
			}
		} catch (InvocationTargetException e) {
			// When waiting, an exception from r arrives wrapped; it is unwrapped, and a checked
			// cause is wrapped in a RuntimeException to be rethrown.
			Throwable t = e.getCause();
			if (!rethrow) ErrorManager.println(t);
			else if (t instanceof RuntimeException) throw (RuntimeException) t;
			else if (t instanceof Error) throw (Error) t;
			else throw new RuntimeException(t);
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller; r may still run later on the event
			// thread.
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			// Reached when r ran directly on the dispatch thread. Exceptions from a queued,
			// non-waiting r happen later on the event thread and never reach this method.
			if (rethrow) throw e;
			ErrorManager.println(e);
		}
	}

	/** Runs <code>r</code> now unless this is the event dispatch thread, else on a new thread. */
	public static void runOffEventDispatchThread(boolean wait, Runnable r) {
		// Off the event thread, r runs on the calling thread and wait has no effect.
		if (!EventQueue.isDispatchThread()) {
			r.run();
		} else {
			runOffEventDispatchThread(wait, new Thread(r, "Off EDT"));
		}
	}

	/** Runs the thread's work here unless this is the event dispatch thread, else starts it. */
	public static void runOffEventDispatchThread(boolean wait, Thread thread) {
		if (!EventQueue.isDispatchThread()) {
			// Calling run rather than start does the work on the calling thread and leaves the
			// thread unstarted.
			thread.run();
			return;
		}
		thread.start();
		if (wait) {
			try {
				// When not waiting, the method returns while the thread still runs.
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Enables or disables a component and everything inside it. */
	public static void setEnabled(Component c, boolean b) {
		c.setEnabled(b);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				setEnabled(child, b);
			}
		}
	}

	/**
	 * The exact bounds of a shape (curves included), after an optional transform. They are
	 * stored in <code>dest</code> if it isn't null. An empty shape throws EmptyShapeException.
	 */
	public static Rectangle2D getBounds(Shape shape, AffineTransform t, Rectangle2D dest) {
		// Transforming the shape first measures the transformed outline itself, which can be
		// tighter than transforming its box.
		if (t != null) shape = t.createTransformedShape(shape);
		Rectangle2D r;
		try {
			r = ShapeBounds.getBounds(shape);
		} catch (EmptyPathException e) {
			throw new EmptyShapeException();
		}
		if (dest == null) return r;
		dest.setFrame(r);
		return dest;
	}

	/** The bounds all the members cover, transformed if <code>t</code> isn't null, outward to whole pixels if asked. */
	public static Rectangle2D getBounds(VisualMember[] members, AffineTransform t, boolean roundToPixels) {
		Rectangle2D sum = null;
		for (VisualMember m : members) {
			Rectangle2D r = m.getBounds();
			// Members without bounds are skipped; if none has bounds an EmptyShapeException is
			// thrown below.
			if (r == null) continue;
			if (t != null) r = t.createTransformedShape(r).getBounds2D();
			// The first box is cloned so add never changes a member's rectangle.
			if (sum == null) sum = (Rectangle2D) r.clone();
			else sum.add(r);
		}
		if (sum == null) throw new EmptyShapeException("No member has bounds.");
		if (roundToPixels) {
			// Rounds outward: x 1.3 and width 2.5 (max 3.8) become x 1 and width 3.
			double x = Math.floor(sum.getX()), y = Math.floor(sum.getY());
			sum.setFrame(x, y, Math.ceil(sum.getMaxX()) - x, Math.ceil(sum.getMaxY()) - y);
		}
		return sum;
	}

	/** A shape moved by (dx, dy); a rectangle stays a rectangle. */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s == null) return null;
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) s;
			return new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		}
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(s);
	}

	/**
	 * Paints visual members into a transparent image covering <code>bounds</code> (null: the
	 * bounds of all the members). The flags are passed on to each member's paint.
	 */
	public static BufferedImage paint(Object[] members, Rectangle2D bounds, boolean topLeft, boolean includeChildren,
			boolean previewMode) {
		VisualMember[] m = new VisualMember[members.length];
		for (int a = 0; a < members.length; a++) {
			// Each element must be a VisualMember, or the cast throws.
			m[a] = (VisualMember) members[a];
		}
		if (bounds == null) bounds = getBounds(m, null, false);
		// At least one pixel each way, since a BufferedImage needs positive sizes; a width of 10.2
		// gives 11 pixels.
		int w = Math.max(1, (int) Math.ceil(bounds.getWidth()));
		int h = Math.max(1, (int) Math.ceil(bounds.getHeight()));
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Moves the top-left corner of the bounds to pixel 0,0.
		g.translate(-bounds.getX(), -bounds.getY());
		for (VisualMember member : m) {
			// Each member paints on its own copy, so transforms or clips it sets do not carry over
			// to the next.
			Graphics2D g2 = (Graphics2D) g.create();
			member.paint(VisualCanvas.DEFAULT_TICK, g2, topLeft, includeChildren, previewMode);
			g2.dispose();
		}
		g.dispose();
		return image;
	}

	/** Writes an image's pixels to a file, to be read back by uncache(). */
	public static void cache(BufferedImage image, File file) throws IOException {
		int w = image.getWidth(), h = image.getHeight();
		int[] row = new int[w];
		// Format: width and height as big-endian ints, then each pixel's ARGB int row by row; 100
		// by 50 pixels make 8 + 4 × 5000 = 20008 bytes. Closing the stream flushes the buffer.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 1 << 16))) {
			out.writeInt(w);
			out.writeInt(h);
			for (int y = 0; y < h; y++) {
				image.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					out.writeInt(row[x]);
				}
			}
		}
	}

	/**
	 * Reads an image written by cache(), into <code>dest</code> if it has the same size, else
	 * into a new ARGB image, which is returned.
	 */
	public static BufferedImage uncache(BufferedImage dest, File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 16))) {
			int w = in.readInt(), h = in.readInt();
			// A missing or differently sized dest is replaced, so callers must use the returned
			// image.
			if (dest == null || dest.getWidth() != w || dest.getHeight() != h) {
				dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// A file shorter than its header says ends in an EOFException from readInt.
					row[x] = in.readInt();
				}
				dest.setRGB(0, y, w, 1, row, 0, w);
			}
			return dest;
		}
	}
}
