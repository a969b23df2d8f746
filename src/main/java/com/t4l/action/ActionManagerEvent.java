/*
 * Carries one action to listeners, with the manager as the event source and Type telling whether
 * that action was performed, undone or redone.
 */
package com.t4l.action;

import java.util.EventObject;

/**
 * Tells that an ActionManager performed, undid or redid an action.
 */
public class ActionManagerEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public enum Type {
		PERFORMED, UNDONE, REDONE
	}

	private final transient Action action;
	private final Type type;

	public ActionManagerEvent(ActionManager source, Action action, Type type) {
		super(source);
		this.action = action;
		this.type = type;
	}

	public Action getSourceAction() {
		return action;
	}

	public Type getType() {
		return type;
	}
}
