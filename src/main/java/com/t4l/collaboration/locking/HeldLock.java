/*
 * Records which member holds a lock and under which transaction, and being Serializable it can be
 * sent between members. Two held locks are equal only when property, holder and transaction ID all
 * match.
 */
package com.t4l.collaboration.locking;

import com.t4l.collaboration.Collaborator;

import java.io.Serializable;

/** A lock held by a member of a group, under one of its transactions. */
public class HeldLock implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DocumentNodeLock.LockProperties properties;
	private final Collaborator holder;
	private final long transactionID;

	public HeldLock(DocumentNodeLock.LockProperties properties, Collaborator holder, long transactionID) {
		this.properties = properties;
		this.holder = holder;
		this.transactionID = transactionID;
	}

	public DocumentNodeLock.LockProperties getProperties() {
		return properties;
	}

	public Collaborator getHolder() {
		return holder;
	}

	public long getTransactionID() {
		return transactionID;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HeldLock)) return false;
		HeldLock l = (HeldLock)obj;
		return l.properties.equals(properties) && l.holder.equals(holder) && l.transactionID==transactionID;
	}

	@Override
	public int hashCode() {
		// The transaction ID is left out of the hash, which still keeps equal locks' hashes equal,
		// so locks that differ only by transaction fall into the same bucket.
		return properties.hashCode()*31+holder.hashCode();
	}

	@Override
	public String toString() {
		// For example: 42.text held by the holder's user name, then #3 for transaction 3.
		return properties+" held by "+holder.getUserName()+" #"+transactionID;
	}
}
