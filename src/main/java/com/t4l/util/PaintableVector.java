/*
 * Copies an array into a Vector in array order, rejecting anything that isn't a VisualMember and
 * checking the task for cancellation before each element.
 */
package com.t4l.util;

import java.util.Vector;

import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;

/** Copied objects that are all visual members, so the whole list can be painted. */
public class PaintableVector<T> extends Vector<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Throws IllegalArgumentException if an element isn't a visual member, and
	 * UserCancelledException if the task is cancelled meanwhile.
	 * (The node that led the selection takes no part in painting.)
	 */
	public PaintableVector(T[] elements, T lead, TaskDescription task) {
		for (int a = 0; a < elements.length; a++) {
			// With a null task no cancellation check is made, so the copy always runs to the end
			// or to the first rejected element.
			if (task != null) task.checkCancellation();
			if (!(elements[a] instanceof VisualMember))
				throw new IllegalArgumentException("Not a visual member: " + elements[a]);
			add(elements[a]);
		}
	}
}
