package com.t4l.transition;

/** The built-in transition options. */
public class DefaultTransitions {
	/** Shown in place of options for a transition that has none. */
	public static final TransitionOption NoOption = new TransitionOption("None");
}
