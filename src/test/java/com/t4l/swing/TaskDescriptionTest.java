/*
 * Checks TaskDescription in three situations: after Java serialization, after loading XML written
 * by an indeterminate task, and when a subtask is updated on another thread while its task is
 * being cancelled.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** A task sent to another program, an indeterminate task loaded from XML, and a subtask at work while its task is cancelled. */
public class TaskDescriptionTest {

	@Test
	void aTaskReadFromAStreamCanBeCancelled() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new TaskDescription(2, 10, "saving", "Save"));
		}
		TaskDescription td = (TaskDescription) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// A copy read back from the stream must still accept cancel and report it.
		td.cancel();
		assertTrue(td.isCancelled());
	}

	@Test
	void loadingAnIndeterminateTaskKeepsItIndeterminate() throws Exception {
		TaskDescription td = new TaskDescription(3, 10, "", "");
		// XML from a task built from two strings is loaded into one built with progress 3 of 10,
		// which must then be indeterminate.
		td.loadXML(new TaskDescription("opening", "Open").getXML());
		assertTrue(td.isIndeterminate());
	}

	@Test
	void aSubtaskMovesOnWhileItsTaskIsCancelled() throws Exception {
		TaskDescription task = new TaskDescription(0, 10, "", "");
		Thread[] worker = new Thread[1];
		// the worker updates the subtask just as the task's cancel is under way
		task.addPropertyChangeListener(e -> {
			// Runs on the canceller thread while cancel is under way. It starts the worker and
			// spins until the worker is blocked or has ended, so the subtask update meets the
			// cancel in progress.
			if (TaskDescription.PROPERTY_CANCELLED.equals(e.getPropertyName())) {
				worker[0].start();
				while (worker[0].getState() != Thread.State.BLOCKED && worker[0].isAlive()) Thread.yield();
			}
		});
		TaskDescription.SubTaskDescription sub = task.createSubTask();
		worker[0] = new Thread(() -> sub.setProgress(5, 10));
		worker[0].setDaemon(true);
		Thread canceller = new Thread(task::cancel);
		canceller.setDaemon(true);
		canceller.start();
		canceller.join(5000);
		worker[0].join(5000);
		// If either thread is still alive after its 5 s join, the two waited on each other.
		assertFalse(canceller.isAlive() || worker[0].isAlive(), "deadlocked");
		// The subtask may learn of the cancel after both threads end, so its flag is polled every
		// 20 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; !sub.isCancelled() && System.currentTimeMillis() < end; ) Thread.sleep(20);
		assertTrue(sub.isCancelled());
	}
}
