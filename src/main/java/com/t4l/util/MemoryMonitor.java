/*
 * Sets a usage threshold on each heap pool that supports one, then listens on the memory MXBean
 * for threshold-exceeded notifications, printing the memory in use and requesting a collection.
 * initialize must run once to take effect; later calls do nothing.
 */
package com.t4l.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/** Reports when the heap is nearly full, and then asks for a garbage collection. */
public class MemoryMonitor {
	/** The fraction of each heap pool at which a warning is given. */
	private static final double THRESHOLD = 0.85;
	private static boolean initialized = false;

	public static synchronized void initialize() {
		// The flag, under the class lock, keeps a second call from adding another listener, which
		// would print and collect twice per crossing.
		if (initialized) return;
		initialized = true;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			// Pools with no defined maximum report -1 and are skipped. Example: a 1000 MB maximum
			// gives a threshold of 850 MB.
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && pool.getUsage().getMax() > 0) {
				pool.setUsageThreshold((long) (pool.getUsage().getMax() * THRESHOLD));
			}
		}
		NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
		emitter.addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification n, Object handback) {
				// Notifications of any other type are ignored.
				if (!MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(n.getType())) return;
				Runtime rt = Runtime.getRuntime();
				// Used memory is total minus free; integer division by 1024 * 1024 rounds each
				// figure down to whole megabytes.
				System.err.println("MemoryMonitor: low memory, " + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
						+ " MB of " + rt.maxMemory() / (1024 * 1024) + " MB used");
				System.gc();
			}
		}, null, null);
	}
}
