/*
 * Queues dialog jobs until setAllJobsActive is called, then posts them to the event thread in the
 * order they arrived; requests made after that are posted at once.
 */
package com.t4l.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Holds back dialogs asked for while the application starts, so they do not appear behind the
 * splash screen: they run, in order, once the first window shows ({@link #setAllJobsActive()}).
 */
public class StartupDialogManager {
	private static boolean active = false;
	private static final List<Runnable> waiting = new ArrayList<Runnable>();

	/** Runs the dialog now if windows are showing, otherwise once they are. */
	public static void runDialog(Runnable dialog) {
		// The lock guards both active and the list, so no dialog can be added after the list has
		// been emptied and then be lost.
		synchronized (waiting) {
			if (!active) {
				waiting.add(dialog);
				return;
			}
		}
		// Posted outside the lock; invokeLater keeps order, so this runs after any held jobs
		// already posted.
		SwingUtilities.invokeLater(dialog);
	}

	/** Windows are showing: the held dialogs run. */
	public static void setAllJobsActive() {
		List<Runnable> jobs;
		synchronized (waiting) {
			if (active)
				return;
			active = true;
			jobs = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable r : jobs)
			SwingUtilities.invokeLater(r);
	}
}
