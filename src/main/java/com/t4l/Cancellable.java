/*
 * A contract for a task that others can stop, that can poll whether it was stopped, and that
 * reports cancellation through change listeners.
 */
package com.t4l;

import javax.swing.event.ChangeListener;

/** A task that can be cancelled; listeners hear when it is. */
public interface Cancellable {
	void cancel();

	boolean isCancelled();

	/** The listener is told when this task is cancelled. */
	void addCancelListener(ChangeListener l);
}
