/*
 * Keeps a queue of jobs and one worker thread that starts when a job is added to an idle manager
 * and ends when the queue is empty. Both sides lock the manager, so a job added just as the queue
 * empties is either taken by the old thread or starts a new one.
 */
package com.t4l.job;

import java.util.ArrayList;
import java.util.List;

import com.t4l.error.ErrorManager;

/** Runs jobs one at a time on its own thread, highest priority first. */
public class JobManager {
	/** The shared queue for low-importance background work. */
	public static final JobManager background = new JobManager("Background Jobs");

	private final String name;
	private final List<Job> queue = new ArrayList<Job>();
	private Thread thread;

	public JobManager(String name) {
		this.name = name;
	}

	/** Queues a job, unless it is already waiting. */
	public synchronized void addJob(Job job) {
		// contains uses equals, so a job equal to one already waiting is ignored.
		if (queue.contains(job)) return;
		queue.add(job);
		if (thread == null) {
			thread = new Thread(name) {
				public void run() {
					while (true) {
						Job job = nextJob();
						if (job == null) return;
						try {
							job.run();
						} catch (Throwable t) {
							// A failing job is reported and the loop goes on to the next job.
							ErrorManager.println(t);
						}
					}
				}
			};
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/** Takes the waiting job of highest priority, or ends the thread when none is left. */
	private synchronized Job nextJob() {
		if (queue.isEmpty()) {
			thread = null;
			return null;
		}
		Job best = queue.get(0);
		for (Job j : queue) {
			// Strictly greater keeps the earliest of equal priorities: with priorities 1, 3, 3,
			// the first 3 added runs first.
			if (j.getPriority() > best.getPriority()) best = j;
		}
		queue.remove(best);
		return best;
	}
}
