package com.t4l.util;

import java.awt.image.BufferedImage;
import java.util.Vector;

import com.t4l.awt.MiscAWT;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;

/**
 * Copied visual members, with the one that led the selection, that can paint themselves
 * as one image (for other programs, which can't read the members themselves).
 */
public class PaintableVector<T> extends Vector<T> {
	private static final long serialVersionUID = 1L;

	private final T lead;

	/** Throws IllegalArgumentException if an element isn't a visual member. */
	public PaintableVector(T[] elements, T lead, TaskDescription task) {
		for (int a = 0; a < elements.length; a++) {
			if (task != null) task.checkCancellation();
			if (!(elements[a] instanceof VisualMember))
				throw new IllegalArgumentException("Not a visual member: " + elements[a]);
			add(elements[a]);
		}
		this.lead = lead;
	}

	public T getLead() {
		return lead;
	}

	/** The members painted together, as they lie in relation to each other. */
	public BufferedImage createImage() {
		return MiscAWT.paint(toArray(), null, false, true, false);
	}
}
