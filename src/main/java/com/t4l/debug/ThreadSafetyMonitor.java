/*
 * Runs one daemon thread that posts a task to the event queue every interval and, after sleeping,
 * checks whether the task has run. The event thread is learned from the first task that runs, and
 * that reference is what gets its stack trace printed.
 */
package com.t4l.debug;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pings the event dispatch thread at an interval and reports, with its stack trace, when a
 * ping has not been answered within that interval (the user interface is frozen).
 */
public class ThreadSafetyMonitor {
	private static volatile int interval = 2000;
	private static Thread thread;
	private static volatile Thread edt;

	/** Sets the ping interval in milliseconds, starting the monitor if it isn't running. */
	public static synchronized void setStaticEDTPingInterval(int ms) {
		interval = ms;
		// Only the first call starts the thread, and later calls just change the interval, which
		// the loop reads again on every round.
		if (thread == null) {
			thread = new Thread("EDT Ping") {
				public void run() {
					while (true) {
						final AtomicBoolean answered = new AtomicBoolean();
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								edt = Thread.currentThread();
								answered.set(true);
							}
						});
						long start = System.currentTimeMillis();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							return;
						}
						// edt stays null until a ping has run once, so a freeze before the first
						// answer is never reported.
						if (!answered.get() && edt != null) {
							StringBuilder sb = new StringBuilder("The event dispatch thread has been blocked for "
									+ (System.currentTimeMillis() - start) + " ms:\n");
							for (StackTraceElement e : edt.getStackTrace()) {
								sb.append("\tat ").append(e).append('\n');
							}
							System.err.print(sb);
							// Waits for the stalled ping to finish before starting a new round, so
							// one freeze is reported once rather than on every interval.
							while (!answered.get()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									return;
								}
							}
						}
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}
}
