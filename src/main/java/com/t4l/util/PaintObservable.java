/*
 * Keeps one shared paint for each application frame and notifies observers when it changes. get
 * creates the holder on first use under the class lock, and setPaint updates it under the instance
 * lock.
 */
package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;
import java.util.Observable;
import java.util.WeakHashMap;

import com.t4l.doc.swing.ApplicationFrame;

/** The current paint (colour) of a window; observers hear when it changes. */
@SuppressWarnings("deprecation")
public class PaintObservable extends Observable {
	/**
	 * Weak keys, so a frame's entry goes once the frame itself is no longer referenced.
	 */
	private static final Map<ApplicationFrame, PaintObservable> table = new WeakHashMap<ApplicationFrame, PaintObservable>();

	/** The paint of a window, black at first. */
	public static synchronized PaintObservable get(ApplicationFrame frame) {
		PaintObservable p = table.get(frame);
		if (p == null) {
			p = new PaintObservable();
			table.put(frame, p);
		}
		return p;
	}

	private Paint paint = Color.black;

	public synchronized Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint p) {
		synchronized (this) {
			// Null and equal paints are ignored, so observers hear only real changes.
			if (p == null || p.equals(paint)) return;
			paint = p;
			setChanged();
		}
		// Observers run outside the lock and receive the new paint as the argument; the setChanged
		// call above is what lets this call notify at all.
		notifyObservers(p);
	}
}
