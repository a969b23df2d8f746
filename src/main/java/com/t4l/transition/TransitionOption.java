/*
 * Names one variant of a transition; Transition.paint reads the lowercased name to pick a
 * direction or shape, and equality, hashing and text all come from the name.
 */
package com.t4l.transition;

import java.io.Serializable;

/** A variant of a transition, such as its direction. Options are equal when their names are. */
public class TransitionOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;

	public TransitionOption(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TransitionOption && ((TransitionOption) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
