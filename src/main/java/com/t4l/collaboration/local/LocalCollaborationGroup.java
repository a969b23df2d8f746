/*
 * Serves as the group of an unshared document: one member who is both self and owner, messages
 * looped straight back through received, and resources kept in a map keyed by name and type.
 * Closing only stops further transmits, and restart hands back the same group.
 */
package com.t4l.collaboration.local;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The group of a document nobody shares: this window is its only member and its owner. */
public class LocalCollaborationGroup extends CollaborationGroup {
	private final Map<String, CollaborationResourceGenerator> resources = new HashMap<String, CollaborationResourceGenerator>();
	private boolean closed;

	public LocalCollaborationGroup() {
		// The member gets its own random ID and the system user name, and the group ID in the next
		// constructor is a second, separate random UUID.
		this(new Collaborator("local-"+UUID.randomUUID(), System.getProperty("user.name")));
	}

	private LocalCollaborationGroup(Collaborator self) {
		super("local-"+UUID.randomUUID(), "local", self, self, false);
	}

	public boolean isLocal() {
		return true;
	}

	public List<Collaborator> getMembers() {
		return Collections.singletonList(self);
	}

	/** The only member receives its own messages at once. */
	protected void transmit(Collaborator recipient, CollaborationMessage message) throws CollaborationException {
		if (closed) throw new CollaborationException("The group is closed");
		// A null recipient is delivered like one addressed to self, and a message for any other
		// recipient is dropped without an error.
		if (recipient == null || recipient.equals(self)) received(message);
	}

	public synchronized void publishResource(String name, String type, CollaborationResourceGenerator generator) {
		// The key joins name and type with a slash, so publishing the same pair again replaces the
		// earlier generator.
		resources.put(name+"/"+type, generator);
	}

	public Serializable getResource(String name, String type) throws CollaborationException {
		CollaborationResourceGenerator g;
		// Only the lookup holds the lock, and the generator runs outside it, so a slow generator
		// does not block publishing.
		synchronized(this) {
			g = resources.get(name+"/"+type);
		}
		if (g == null) throw new CollaborationException("No resource "+name+"/"+type);
		try {
			return g.getResource();
		} catch (Exception e) {
			throw new CollaborationException("Resource "+name+"/"+type+" failed", e);
		}
	}

	public CollaborationGroup restart() throws CollaborationException {
		return this;
	}

	public void close() throws CollaborationException {
		closed = true;
	}
}
