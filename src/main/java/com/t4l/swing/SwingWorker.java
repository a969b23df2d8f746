/*
 * Runs construct on a fresh thread and stores its result under this object's lock, then posts
 * finished to the event thread. get blocks on the same lock until the result is stored.
 */
package com.t4l.swing;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a new thread, then {@link #finished()} on the event dispatch
 * thread with the result available from {@link #get()}.
 */
public abstract class SwingWorker {
	private Object value;
	private Thread thread;
	private boolean done;

	/** The work, run off the event thread; its result is returned by get(). */
	public abstract Object construct();

	/** Called on the event dispatch thread after construct() returns. */
	public void finished() {
	}

	public void start() {
		thread = new Thread("SwingWorker") {
			public void run() {
				Object v = null;
				try {
					v = construct();
				} finally {
					setValue(v);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		};
		thread.start();
	}

	private synchronized void setValue(Object v) {
		value = v;
		done = true;
		notifyAll();
	}

	/** Waits for construct() to finish and returns its result. */
	public synchronized Object get() {
		// If start was never called there is no thread, and get returns null at once.
		while (!done && thread != null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and gives up, returning null.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return value;
	}
}
