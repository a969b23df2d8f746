/*
 * A Hashtable that sends a ChangeEvent to its listeners after each put that changes a value and
 * each remove of an existing key. Listeners run on the calling thread, after the table has
 * changed.
 */
package com.t4l.util;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A table of properties that tells its listeners when a value is put or removed. */
public class WatchableProperties extends Hashtable<Object, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Copy-on-write, so a listener can add or remove listeners while an event is being delivered.
	 */
	private final transient CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener l) {
		// Adding the same listener twice keeps a single entry.
		listeners.addIfAbsent(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	@Override
	public Object put(Object key, Object value) {
		Object old = super.put(key, value);
		// Hashtable holds no null values, so a null old value means the key was new; putting an
		// equal value fires nothing.
		if (old == null || !old.equals(value)) fireChange();
		return old;
	}

	@Override
	public Object remove(Object key) {
		Object old = super.remove(key);
		if (old != null) fireChange();
		return old;
	}

	private void fireChange() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}
}
