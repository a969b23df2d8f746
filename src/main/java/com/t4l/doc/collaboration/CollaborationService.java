/*
 * Base for a window's role in a collaboration group. It registers itself for the group's messages
 * on construction, and stop unregisters it. Subclasses can check the stopped flag.
 */
package com.t4l.doc.collaboration;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.doc.swing.ApplicationFrame;

/**
 * The side of a window in its collaboration group: the host of a group it shares, or a client of
 * one it joined. It listens to the group's messages until stopped.
 */
public abstract class CollaborationService implements CollaborationMessageListener {
	protected final ApplicationFrame appFrame;
	protected final CollaborationGroup group;
	/**
	 * Volatile, so a stop made on one thread is seen by threads delivering messages.
	 */
	protected volatile boolean stopped = false;

	public CollaborationService(ApplicationFrame appFrame, CollaborationGroup group) {
		this.appFrame = appFrame;
		this.group = group;
		// A null group means no messages are received.
		if (group != null) group.addMessageListener(this);
	}

	/** Stops listening to the group. */
	public void stop() {
		stopped = true;
		// Setting the flag first means a message already on its way can see the stop.
		if (group != null) group.removeMessageListener(this);
	}
}
