/*
 * A single callback per message, used both for delivery listeners and for arrival listeners.
 */
package com.t4l.collaboration;

/** Receives the messages of a collaboration group, in the group's order. */
public interface CollaborationMessageListener {
	public void messageReceived(CollaborationMessage message);
}
