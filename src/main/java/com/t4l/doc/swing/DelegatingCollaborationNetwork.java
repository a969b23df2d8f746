/*
 * Implements CollaborationNetwork by forwarding each call to the static
 * ApplicationFrame.collaborationNetwork field. The field is read afresh on every call rather than
 * captured once. A holder of this object therefore always reaches whatever network the field holds
 * at that moment. Return values and CollaborationExceptions pass through unchanged.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.swing.TaskDescription;

import java.util.List;

/**
 * Passes every call to the application's collaboration network of the moment, so a holder keeps
 * working after the network is restarted or replaced.
 */
public class DelegatingCollaborationNetwork implements CollaborationNetwork {
	/**
	 * The field is read on every call; if it is null, each method below throws
	 * NullPointerException.
	 */
	private static CollaborationNetwork current() {
		return ApplicationFrame.collaborationNetwork;
	}

	public void start() throws CollaborationException {
		current().start();
	}

	public void stop() throws CollaborationException {
		current().stop();
	}

	public List<CollaborationGroupListing> listAvailableGroups() throws CollaborationException {
		return current().listAvailableGroups();
	}

	public CollaborationGroup publish(String name, String icon, String application, String applicationVersion) throws CollaborationException {
		return current().publish(name, icon, application, applicationVersion);
	}

	public CollaborationGroup join(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		return current().join(listing, taskDescription);
	}

	public CollaborationGroup joinReadOnly(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		return current().joinReadOnly(listing, taskDescription);
	}
}
