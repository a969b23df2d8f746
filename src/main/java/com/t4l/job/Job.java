/*
 * Gives a Runnable a priority, starting at 0, that JobManager reads to pick which waiting job runs
 * next.
 */
package com.t4l.job;

/** A piece of work for a JobManager; jobs of higher priority run first. */
public abstract class Job implements Runnable {
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
