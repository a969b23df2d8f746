/*
 * Holds steps in the order added and turns them into actions only when executed. Each action gets
 * a fresh context from the editor's action manager, and that manager then performs them as one
 * unit.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A change to an animation worked out by AnimationRules, made of steps that become actions when
 * the plan is executed: one action, or one combined action, so it undoes in one go.
 */
public class Plan {
	/** Makes one action of a plan in the context it is executed in. */
	public interface Step {
		Action createAction(Action.ActionContext context) throws LockedException;
	}

	private final List<Step> steps = new ArrayList<Step>();

	public void add(Step step) {
		steps.add(step);
	}

	/** Performs the plan through the editor's action manager; an empty plan does nothing. */
	public void execute(DocumentEditor docEditor, TaskDescription td) throws LockedException {
		if (steps.isEmpty()) return;
		ActionManager manager = docEditor.getActionManager();
		List<Action> actions = new ArrayList<Action>();
		for (Step s : steps) {
			// Cancellation is checked before each step is built, so a cancelled task stops before
			// anything is performed. A LockedException from a step likewise ends execute with
			// nothing performed.
			if (td != null) td.checkCancellation();
			actions.add(s.createAction(manager.newActionContext()));
		}
		Action action = actions.size() == 1 ? actions.get(0) : new CombinedAction(manager.newActionContext(), actions);
		manager.perform(action);
	}
}
