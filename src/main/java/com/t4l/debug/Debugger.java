/*
 * Holds global debugging flags as static state guarded by the class lock and notifies listeners
 * whenever a flag really changes. Listeners come in two kinds: strong ones kept for good, and
 * weakly referenced ones dropped once they are collected. Notification runs outside the lock on a
 * snapshot of the listeners, so a listener can call back into Debugger without deadlocking.
 */
package com.t4l.debug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Whether the program runs in debugging mode, and which debugging aids are on. */
public class Debugger {
	/** Debugging aids that can be switched on one by one. */
	public enum Mask {
		/** Flash the areas being repainted. */
		REPAINT,
		/** Outline the editors of the editing panel. */
		EDITING_PANEL
	}

	private static boolean debugging = false;
	private static final EnumSet<Mask> masks = EnumSet.noneOf(Mask.class);
	private static final List<ChangeListener> staticListeners = new ArrayList<ChangeListener>();
	private static final List<WeakReference<ChangeListener>> instanceListeners = new ArrayList<WeakReference<ChangeListener>>();

	public static synchronized boolean isDebugging() {
		return debugging;
	}

	public static void setDebugging(boolean b) {
		synchronized (Debugger.class) {
			// Returns early when the value is unchanged, so listeners fire only on real
			// transitions.
			if (debugging == b) return;
			debugging = b;
		}
		// Called after leaving the synchronized block, so listeners never run while the class lock
		// is held.
		fireChange();
	}

	public static synchronized boolean getMask(Mask m) {
		return masks.contains(m);
	}

	public static void setMask(Mask m, boolean on) {
		synchronized (Debugger.class) {
			if (masks.contains(m) == on) return;
			if (on) masks.add(m);
			else masks.remove(m);
		}
		fireChange();
	}

	/** The listener is kept for the life of the program. */
	public static synchronized void addStaticChangeListener(ChangeListener l) {
		staticListeners.add(l);
	}

	/** The listener is held weakly, so it goes when its owner does. */
	public static synchronized void addInstanceChangeListener(ChangeListener l) {
		instanceListeners.add(new WeakReference<ChangeListener>(l));
	}

	private static void fireChange() {
		List<ChangeListener> list;
		synchronized (Debugger.class) {
			list = new ArrayList<ChangeListener>(staticListeners);
			// Walks the list backwards so that removing a cleared reference does not shift entries
			// that have not been visited yet.
			for (int a = instanceListeners.size() - 1; a >= 0; a--) {
				ChangeListener l = instanceListeners.get(a).get();
				if (l == null) instanceListeners.remove(a);
				else list.add(l);
			}
		}
		ChangeEvent e = new ChangeEvent(Debugger.class);
		// Static listeners are notified before instance ones, and a listener that throws stops the
		// rest from being notified.
		for (ChangeListener l : list) {
			l.stateChanged(e);
		}
	}
}
