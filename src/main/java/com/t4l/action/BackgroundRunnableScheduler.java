/*
 * Schedules periodic jobs on one daemon thread that all callers share, so jobs run one at a time
 * and never keep the JVM alive at exit.
 */
package com.t4l.action;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs small periodic jobs on one shared background (daemon) thread.
 */
public class BackgroundRunnableScheduler {
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "BackgroundRunnableScheduler");
		t.setDaemon(true);
		return t;
	});

	/** Runs <code>r</code> every <code>period</code> ms, first after one period. Errors are printed. */
	public static void scheduleTimedRunnable(final Runnable r, long period) {
		executor.scheduleAtFixedRate(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}, period, period, TimeUnit.MILLISECONDS);
	}
}
