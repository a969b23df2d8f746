/*
 * Identifies a network member by an ID and carries the name shown to others. Equality and hashing
 * use the ID alone, so two users with the same name stay distinct, and one user is still
 * recognized if the name differs.
 */
package com.t4l.collaboration;

import java.io.Serializable;

/** One member of a collaboration network: a unique ID and a user name to show. Equal by ID. */
public class Collaborator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String collaboratorID;
	private final String userName;

	public Collaborator(String collaboratorID, String userName) {
		this.collaboratorID = collaboratorID;
		this.userName = userName;
	}

	public String getCollaboratorID() {
		return collaboratorID;
	}

	public String getUserName() {
		return userName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Collaborator && ((Collaborator)obj).collaboratorID.equals(collaboratorID);
	}

	@Override
	public int hashCode() {
		return collaboratorID.hashCode();
	}

	@Override
	public String toString() {
		return userName+" ("+collaboratorID+")";
	}
}
