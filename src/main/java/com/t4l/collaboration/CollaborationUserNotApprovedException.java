/*
 * Splits a refused join or read request by its cause. Callers can catch both cases through the
 * abstract parent, or tell a refusal from a timeout; each subclass builds its message from the
 * group name.
 */
package com.t4l.collaboration;

/** A request to join or read a group was not approved by its owner. */
public abstract class CollaborationUserNotApprovedException extends CollaborationException {
	private static final long serialVersionUID = 1L;

	protected CollaborationUserNotApprovedException(String message) {
		super(message);
	}

	/** The owner refused the request. */
	public static class Denied extends CollaborationUserNotApprovedException {
		private static final long serialVersionUID = 1L;
		public Denied(String groupName) {
			super("Request to \""+groupName+"\" was denied");
		}
	}

	/** The owner did not answer in time. */
	public static class TimedOut extends CollaborationUserNotApprovedException {
		private static final long serialVersionUID = 1L;
		public TimedOut(String groupName) {
			super("Request to \""+groupName+"\" timed out");
		}
	}
}
