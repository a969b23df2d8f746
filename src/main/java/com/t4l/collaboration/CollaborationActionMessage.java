/*
 * Adds an action ID to the general group message. The nested subclass fixes the type to DO_ACTION
 * and carries the action as the message content.
 */
package com.t4l.collaboration;

import java.io.Serializable;

/** A message about an action of the shared document, naming the action by its ID. */
public class CollaborationActionMessage extends CollaborationMessage {
	private static final long serialVersionUID = 1L;

	private final String actionID;

	public CollaborationActionMessage(Collaborator source, String messageType, String actionID, Serializable content) {
		super(source, messageType, content);
		this.actionID = actionID;
	}

	public String getActionID() {
		return actionID;
	}

	/** An action performed by its source, to be performed by every other member. */
	public static class CollaborationDoActionMessage extends CollaborationActionMessage {
		private static final long serialVersionUID = 1L;

		public CollaborationDoActionMessage(Collaborator source, String actionID, Serializable action) {
			// The type string is fixed here, so receivers can recognize an action to replay by its
			// type alone.
			super(source, "DO_ACTION", actionID, action);
		}

		/** The performed action (an {@code com.t4l.action.Action}), as serialized by the sender. */
		public Serializable getAction() {
			return getContent();
		}
	}
}
