/*
 * A ThreadFactory that names each new thread after the pool plus a running number.
 */
package com.t4l.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes threads named after a pool: "name-1", "name-2", ... */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		// incrementAndGet makes the first thread number 1 and gives concurrent callers distinct
		// numbers.
		return new Thread(r, name + "-" + count.incrementAndGet());
	}
}
