package com.t4l.action;

/**
 * Runs after an action is performed, undone or redone.
 */
public interface ActionHook {
	public void run(Action.ActionContext context, Action action);
}
