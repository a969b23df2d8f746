/*
 * Acts as a network that does nothing: start and stop only flip a flag, listing always returns an
 * empty list, and publishing or joining always throws CollaborationException.
 */
package com.t4l.collaboration;

import com.t4l.swing.TaskDescription;

import java.util.Collections;
import java.util.List;

/** The network in place while none is running: it lists no groups and can neither share nor join. */
public class TrivialCollaborationNetwork implements CollaborationNetwork {
	private boolean started;

	public void start() throws CollaborationException {
		started = true;
	}

	public void stop() throws CollaborationException {
		started = false;
	}

	public List<CollaborationGroupListing> listAvailableGroups() throws CollaborationException {
		return Collections.emptyList();
	}

	public CollaborationGroup publish(String name, String icon, String application, String applicationVersion) throws CollaborationException {
		// The flag only chooses the error text; publishing fails either way.
		throw new CollaborationException(started ? "No collaboration network is running" : "The collaboration network was not started");
	}

	public CollaborationGroup join(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		throw new CollaborationException("No collaboration network is running: cannot join \""+listing.getGroupName()+"\"");
	}

	public CollaborationGroup joinReadOnly(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		// A read-only join fails the same way, by going through join.
		return join(listing, taskDescription);
	}
}
