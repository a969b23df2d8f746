/*
 * Holds the delivery machinery that every transport shares. A subclass implements transmit and
 * calls received for each incoming message; the group then decides whether that message is
 * skipped, kept while paused, or delivered. Delivery first updates the lock table from other
 * members' lock messages and then calls each listener. acquireLocks and releaseLocks change the
 * local table first and then announce the change on the stream, so every member's table follows
 * the same order of events.
 */
package com.t4l.collaboration;

import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of collaborators sharing one document. Every member receives the group's messages in
 * the same order, its own included (a sender sees its message come back: listeners ignore
 * what they sent themselves where that matters). While paused, messages are kept and delivered
 * on resume; advanceTo drops kept messages up to a given message. Arrival listeners see each
 * message as it arrives, even while paused (handshakes use them).
 * <p>The group also keeps the table of locks its members hold.
 */
public abstract class CollaborationGroup {
	/**
	 * These are the message types for lock changes; the content of such a message is a collection
	 * of HeldLock.
	 */
	public static final String LOCKS_ACQUIRED = "LOCKS_ACQUIRED";
	public static final String LOCKS_RELEASED = "LOCKS_RELEASED";

	protected final String groupID, name;
	protected final Collaborator self, owner;

	/**
	 * These are copy-on-write lists, so a listener can be added or removed from inside a callback
	 * without disturbing an iteration already in progress.
	 */
	private final List<CollaborationMessageListener> listeners = new CopyOnWriteArrayList<CollaborationMessageListener>();
	private final List<CollaborationMessageListener> arrivalListeners = new CopyOnWriteArrayList<CollaborationMessageListener>();
	/**
	 * Guards kept, skipThrough and the pause decision together, so no message can slip in between
	 * resume draining the queue and a new arrival.
	 */
	private final Object deliveryLock = new Object();
	private final LinkedList<CollaborationMessage> kept = new LinkedList<CollaborationMessage>();
	private volatile boolean paused;
	/**
	 * This stays null unless advanceTo named a message that was not yet kept.
	 */
	private String skipThrough;
	private final Set<HeldLock> locks = new HashSet<HeldLock>();

	protected CollaborationGroup(String groupID, String name, Collaborator self, Collaborator owner, boolean paused) {
		this.groupID = groupID;
		this.name = name;
		this.self = self;
		this.owner = owner;
		this.paused = paused;
	}

	public String getGroupID() {
		return groupID;
	}

	public String getName() {
		return name;
	}

	public Collaborator getSelf() {
		return self;
	}

	public Collaborator getOwner() {
		return owner;
	}

	public boolean isSelfOwned() {
		return self.equals(owner);
	}

	/** True for a group of this window alone, with no network. */
	public abstract boolean isLocal();

	/** The members: the owner first. */
	public abstract List<Collaborator> getMembers();

	/** Sends a message to every member. */
	public void sendMessage(CollaborationMessage message) throws CollaborationException {
		transmit(null, message);
	}

	/** Sends a message to one member only. */
	public void sendMessage(Collaborator recipient, CollaborationMessage message) throws CollaborationException {
		transmit(recipient, message);
	}

	/** Puts a message on the group's ordered stream, for one recipient or (null) all. */
	protected abstract void transmit(Collaborator recipient, CollaborationMessage message) throws CollaborationException;

	/** Offers a resource other members can fetch with getResource. */
	public abstract void publishResource(String name, String type, CollaborationResourceGenerator generator);

	/** Fetches a resource the owner published. */
	public abstract Serializable getResource(String name, String type) throws CollaborationException;

	/** Returns a fresh, paused connection to the same group (to resync); this one is left. */
	public abstract CollaborationGroup restart() throws CollaborationException;

	/** Leaves the group; the owner closing it ends it for all. */
	public abstract void close() throws CollaborationException;

	public void addMessageListener(CollaborationMessageListener l) {
		listeners.add(l);
	}

	public void removeMessageListener(CollaborationMessageListener l) {
		listeners.remove(l);
	}

	public void addArrivalListener(CollaborationMessageListener l) {
		arrivalListeners.add(l);
	}

	public void removeArrivalListener(CollaborationMessageListener l) {
		arrivalListeners.remove(l);
	}

	/** Keeps the messages that arrive from now on, until resume. */
	public void pause() {
		// This is not taken under deliveryLock: a delivery already running finishes, and the next
		// arrival is kept.
		paused = true;
	}

	/** Delivers the kept messages, then delivers new ones as they arrive. */
	public void resume() {
		synchronized(deliveryLock) {
			paused = false;
			// Checking paused on every turn lets a listener that pauses during delivery stop the
			// drain; the remaining messages stay kept, in order.
			while (!paused && !kept.isEmpty()) {
				deliver(kept.removeFirst());
			}
		}
	}

	/**
	 * Drops every kept message up to and including the given one; if it has not arrived yet,
	 * messages are dropped as they arrive until it does. Null cancels a pending advance.
	 */
	public void advanceTo(String messageID) {
		synchronized(deliveryLock) {
			skipThrough = null;
			if (messageID == null) return;
			for (Iterator<CollaborationMessage> i = kept.iterator(); i.hasNext(); ) {
				CollaborationMessage m = i.next();
				// Each message is removed before the comparison, so the named one is dropped too.
				// If nothing matches, the whole queue is emptied and the skip stays pending.
				i.remove();
				if (m.getMessageID().equals(messageID)) return;
			}
			skipThrough = messageID;
		}
	}

	/** Called by the transport for each message of the stream addressed to this member, in order. */
	protected void received(CollaborationMessage message) {
		// Arrival listeners run before the skip and pause checks and outside deliveryLock, so they
		// see even the messages that are then dropped or kept.
		for (CollaborationMessageListener l : arrivalListeners) {
			l.messageReceived(message);
		}
		synchronized(deliveryLock) {
			if (skipThrough != null) {
				// The named message itself is also dropped, and delivery resumes with the message
				// after it.
				if (skipThrough.equals(message.getMessageID())) skipThrough = null;
				return;
			}
			if (paused) {
				kept.add(message);
			} else {
				deliver(message);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(CollaborationMessage message) {
		String type = message.getMessageType();
		// This member's own lock messages are skipped, because acquireLocks and releaseLocks
		// already changed the table before sending.
		if (!message.getSource().equals(self)) {
			if (LOCKS_ACQUIRED.equals(type)) {
				synchronized(locks) {
					locks.addAll((Collection<HeldLock>)message.getContent());
				}
			} else if (LOCKS_RELEASED.equals(type)) {
				synchronized(locks) {
					locks.removeAll((Collection<HeldLock>)message.getContent());
				}
			} else if ("USER_CLOSING".equals(type)) {
				synchronized(locks) {
					for (Iterator<HeldLock> i = locks.iterator(); i.hasNext(); ) {
						// All of a leaving member's locks are freed, whatever transaction took
						// them.
						if (i.next().getHolder().equals(message.getSource())) i.remove();
					}
				}
			}
		}
		for (CollaborationMessageListener l : listeners) {
			// A failing listener is reported, and the remaining listeners still get the message.
			try {
				l.messageReceived(message);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the given locks for one transaction of this member, unless another member holds any
	 * of them. The other members learn of it through the group.
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends DocumentNodeLock.LockProperties> properties) {
		HashSet<HeldLock> acquired = new HashSet<HeldLock>();
		synchronized(locks) {
			for (HeldLock held : locks) {
				// The request is refused if another member holds any requested lock. Locks this
				// member already holds do not block it, even when a different transaction took
				// them.
				if (properties.contains(held.getProperties()) && !held.getHolder().equals(self)) return false;
			}
			for (DocumentNodeLock.LockProperties p : properties) {
				acquired.add(new HeldLock(p, self, transactionID));
			}
			locks.addAll(acquired);
		}
		try {
			// The message is sent outside the locks monitor. If the send fails, the locks just
			// taken are given back and false is returned.
			sendMessage(new CollaborationMessage(self, LOCKS_ACQUIRED, acquired));
		} catch (CollaborationException e) {
			e.printStackTrace();
			synchronized(locks) {
				locks.removeAll(acquired);
			}
			return false;
		}
		return true;
	}

	/** Gives back the locks one transaction of this member took. */
	public void releaseLocks(long transactionID, Collection<? extends DocumentNodeLock.LockProperties> properties) {
		HashSet<HeldLock> released = new HashSet<HeldLock>();
		for (DocumentNodeLock.LockProperties p : properties) {
			// These entries are rebuilt from the same properties, holder and transaction that
			// acquireLocks used for them.
			released.add(new HeldLock(p, self, transactionID));
		}
		synchronized(locks) {
			// The local removal happens even if the message below fails to send; that failure is
			// only printed.
			locks.removeAll(released);
		}
		try {
			sendMessage(new CollaborationMessage(self, LOCKS_RELEASED, released));
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
	}

	/** The locks held now, by any member. */
	public Set<HeldLock> getCurrentLocks() {
		synchronized(locks) {
			// Returns a copy, so callers can iterate over it without holding the monitor.
			return new HashSet<HeldLock>(locks);
		}
	}

	/** Replaces the lock table, e.g. with the owner's when joining. */
	public void setCurrentLocks(Set<HeldLock> currentLocks) {
		synchronized(locks) {
			locks.clear();
			if (currentLocks != null) locks.addAll(currentLocks);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+"[\""+name+"\", "+groupID+", self="+self+", owner="+owner+"]";
	}
}
