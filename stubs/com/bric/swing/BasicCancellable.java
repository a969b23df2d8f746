/*
 * A small replacement for outside code (com.bric.swing.BasicCancellable), written from its
 * callers: a plain cancellable flag with listeners.
 */
package com.bric.swing;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.t4l.Cancellable;

/** A Cancellable that only records that it was cancelled and tells its listeners. */
public class BasicCancellable implements Cancellable {
	boolean cancelled = false;
	Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public void cancel() {
		if (cancelled)
			return;
		cancelled = true;
		for (ChangeListener l : listeners.toArray(new ChangeListener[0]))
			l.stateChanged(new ChangeEvent(this));
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void addCancelListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

}
