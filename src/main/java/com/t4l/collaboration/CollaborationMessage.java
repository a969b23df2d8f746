/*
 * The serializable envelope for everything sent within a group: a random ID, the sender, a type
 * string that receivers switch on, and a free-form content payload. The two nested subclasses mark
 * user-approval traffic and save traffic, and the save message also names a target and carries a
 * task description.
 */
package com.t4l.collaboration;

import com.t4l.swing.TaskDescription;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message sent to a collaboration group. Its ID is made when it is built, so a sender can
 * recognize its own message when the group echoes it back.
 */
public class CollaborationMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID is set per instance at construction. A deserialized copy keeps the sender's
	 * value, so the ID matches on every member.
	 */
	private final String messageID = UUID.randomUUID().toString();
	private final Collaborator source;
	private final String messageType;
	/**
	 * The content must itself be serializable for the message to travel. Receivers cast it
	 * according to the message type, for example to a collection of HeldLock for lock messages.
	 */
	private final Serializable content;

	public CollaborationMessage(Collaborator source, String messageType, Serializable content) {
		this.source = source;
		this.messageType = messageType;
		this.content = content;
	}

	public String getMessageID() {
		return messageID;
	}

	public Collaborator getSource() {
		return source;
	}

	public String getMessageType() {
		return messageType;
	}

	public Serializable getContent() {
		return content;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"["+messageType+" from "+source+", id="+messageID+"]";
	}

	/** A message about one user: join and read requests and their answers. */
	public static class CollaborationUserMessage extends CollaborationMessage {
		private static final long serialVersionUID = 1L;
		public CollaborationUserMessage(Collaborator source, String messageType, Serializable content) {
			super(source, messageType, content);
		}
	}

	/** A save request ("DO_SAVE") or a save's progress ("SAVE_UPDATE"), carrying its task. */
	public static class CollaborationSaveMessage extends CollaborationMessage {
		private static final long serialVersionUID = 1L;
		private final Collaborator target;
		private final TaskDescription taskDescription;

		public CollaborationSaveMessage(Collaborator source, Collaborator target, String messageType, Serializable content, TaskDescription taskDescription) {
			super(source, messageType, content);
			this.target = target;
			this.taskDescription = taskDescription;
		}

		/** The collaborator this save concerns, or null for the whole group. */
		public Collaborator getTarget() {
			return target;
		}

		public TaskDescription getTaskDescription() {
			return taskDescription;
		}
	}
}
