/*
 * The contract a transport fulfils: start it, list the groups others share, publish a group of
 * one's own, or ask to join one. Each group returned then carries that group's messages.
 */
package com.t4l.collaboration;

import com.t4l.swing.TaskDescription;

import java.util.List;

/** A network on which documents are shared as collaboration groups, listed, and joined. */
public interface CollaborationNetwork {
	/**
	 * Connects to the network, so that groups can then be listed, published or joined.
	 */
	public void start() throws CollaborationException;

	/** Leaves every group and disconnects. */
	public void stop() throws CollaborationException;

	/** The groups shared on the network now. */
	public List<CollaborationGroupListing> listAvailableGroups() throws CollaborationException;

	/** Shares a new group owned by this member. */
	public CollaborationGroup publish(String name, String icon, String application, String applicationVersion) throws CollaborationException;

	/**
	 * Asks the owner to let this member edit the group, and waits for the answer (the task can
	 * cancel the wait). The group is returned paused.
	 * @throws CollaborationUserNotApprovedException.Denied or TimedOut when not approved.
	 */
	public CollaborationGroup join(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException;

	/** Like join, for a read-only copy (e.g. importing the shared project's pages). */
	public CollaborationGroup joinReadOnly(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException;
}
