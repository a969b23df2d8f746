/*
 * An immutable, serializable description of one shared group, as sent in answer to discovery
 * requests. Two listings are equal exactly when their group IDs are equal, so repeated answers for
 * the same group collapse to one entry in a set.
 */
package com.t4l.collaboration;

import java.io.Serializable;

/** What the network tells of a shared group: its ID, name, icon, owner and the application that shares it. */
public class CollaborationGroupListing implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String groupID, groupName, icon, application, applicationVersion;
	private final Collaborator owner;

	public CollaborationGroupListing(String groupID, String groupName, String icon, String application, String applicationVersion, Collaborator owner) {
		this.groupID = groupID;
		this.groupName = groupName;
		this.icon = icon;
		this.application = application;
		this.applicationVersion = applicationVersion;
		this.owner = owner;
	}

	public String getGroupID() {
		return groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The name of the icon the owner chose (see CollaborationIcons). */
	public String getIcon() {
		return icon;
	}

	/** The name of the sharing application, e.g. "Frames". */
	public String getApplication() {
		return application;
	}

	/** The sharing application's version, as Float.toString gives it, e.g. "5.03". */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	public Collaborator getOwner() {
		return owner;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the group ID counts, so a listing with a different name or owner still compares
		// equal. A null groupID makes both equals and hashCode throw NullPointerException.
		return obj instanceof CollaborationGroupListing && ((CollaborationGroupListing)obj).groupID.equals(groupID);
	}

	@Override
	public int hashCode() {
		return groupID.hashCode();
	}

	@Override
	public String toString() {
		// Shown to users as the group name, then the application with its version, then the owner.
		return groupName+" ("+application+" "+applicationVersion+", "+owner+")";
	}
}
