/*
 * Applies one transition, transition option and background fill to several transition canvases as
 * a single undoable step. The constructor records each canvas's previous four settings in parallel
 * arrays indexed like the canvas array. Perform writes the new settings to every canvas, and
 * revert writes each canvas's own old settings back; both go through the static set helper.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;

/** Gives transition canvases a transition, option and background. */
public class ChangeTransitionAction extends Action {
	private static final long serialVersionUID = 1L;
	private final TransitionCanvas[] canvases;
	private final Transition transition;
	private final TransitionOption option;
	private final boolean backgroundActive;
	private final Color background;
	private final Transition[] oldTransitions;
	private final TransitionOption[] oldOptions;
	private final boolean[] oldActive;
	private final Color[] oldBackgrounds;

	public ChangeTransitionAction(ActionContext context, TransitionCanvas[] canvases, Transition transition,
			TransitionOption option, boolean backgroundActive, Color background) throws LockedException {
		super(context);
		context.checkUnlocked(canvases);
		// Cloned so later changes to the caller's array cannot alter which canvases are changed,
		// keeping it aligned with the old-value arrays.
		this.canvases = canvases.clone();
		this.transition = transition;
		this.option = option;
		this.backgroundActive = backgroundActive;
		this.background = background;
		int n = canvases.length;
		oldTransitions = new Transition[n];
		oldOptions = new TransitionOption[n];
		oldActive = new boolean[n];
		oldBackgrounds = new Color[n];
		// Old values are read while constructing, before perform first runs; entry a of each array
		// belongs to canvases[a].
		for (int a = 0; a < n; a++) {
			oldTransitions[a] = canvases[a].getTransition();
			oldOptions[a] = canvases[a].getTransitionOption();
			oldActive[a] = canvases[a].isBackgroundFillActive();
			oldBackgrounds[a] = canvases[a].getBackgroundFill();
		}
	}

	/**
	 * Sets transition and option together in one call, then the fill switch and colour, in the
	 * same order for perform and revert.
	 */
	private static void set(TransitionCanvas c, Transition t, TransitionOption o, boolean active, Color bg) {
		c.setTransition(t, o);
		c.setBackgroundFillActive(active);
		c.setBackgroundFill(bg);
	}

	protected void perform(ActionContext context, TaskDescription td) {
		for (TransitionCanvas c : canvases)
			set(context.resolve(c), transition, option, backgroundActive, background);
	}

	protected void revert(ActionContext context) {
		for (int a = 0; a < canvases.length; a++)
			set(context.resolve(canvases[a]), oldTransitions[a], oldOptions[a], oldActive[a], oldBackgrounds[a]);
	}

	public DocumentNode[] getChangedObjects(ActionContext context) {
		return resolveAll(context, canvases);
	}
}
