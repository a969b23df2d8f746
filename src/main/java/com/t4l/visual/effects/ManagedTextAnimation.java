/*
 * Pairs an effect name with an optional option string and delegates painting to
 * TextAnimationManager, turning a percent tick into a 0 to 1 fraction; value equality lets two
 * equal choices compare equal.
 */
package com.t4l.visual.effects;

import com.t4l.text.effects.TextAnimationManager;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.io.Serializable;

/** A text effect chosen for a member: the effect's name and its option (may be null). */
public class ManagedTextAnimation implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name, option;

	public ManagedTextAnimation(String name, String option) {
		this.name = name;
		this.option = option;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}

	/** Paints the member at a tick (a percent of its frame's duration) of the effect. */
	public void paint(VisualMember member, float tick, Graphics2D g, boolean topLeft, boolean includeChildren,
			boolean previewMode) {
		// The tick is divided by 100 and clamped: 50 gives 0.5, 150 gives 1, and -10 gives 0.
		TextAnimationManager.paint(name, option, member, Math.max(0, Math.min(1, tick / 100f)), g, topLeft,
				includeChildren, previewMode);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ManagedTextAnimation))
			return false;
		ManagedTextAnimation a = (ManagedTextAnimation) obj;
		return name.equals(a.name) && java.util.Objects.equals(option, a.option);
	}

	@Override
	public int hashCode() {
		// Hashing by name alone stays consistent with equals, since equal objects always share a
		// name.
		return name.hashCode();
	}
}
