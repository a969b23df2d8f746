/*
 * Ties a DocumentNode tree to its document and keeps a lazily built map from node ID to node. The
 * tree reports changes through nodeAdded, nodeRemoved and idChanged, which keep the map current
 * once it exists, and getObjectByID rebuilds it when an entry no longer matches. register gives
 * each node an ID that no other node of this tree holds.
 */
package com.t4l.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A document: the root of a DocumentNode tree, a lock held while the tree is changed, nodes by ID
 * and runtime-only values.
 */
public class Document {
	private final DocumentNode root;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * ConcurrentHashMap rejects null values, which is why setTransientValue removes the key
	 * instead of storing null.
	 */
	private final Map<String, Object> transientValues = new ConcurrentHashMap<String, Object>();
	/**
	 * Null until first needed; while it is null the change callbacks do nothing, since the next
	 * build reads the current tree.
	 */
	private Map<Long, DocumentNode> nodesByID;

	public Document(DocumentNode root) {
		if (root == null)
			throw new NullPointerException();
		this.root = root;
		root.document = this;
	}

	public DocumentNode getRoot() {
		return root;
	}

	/** Held by whoever changes the tree, for example while an action runs. */
	public ReentrantLock getDocumentLock() {
		return lock;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	/** Null removes the value. */
	public void setTransientValue(String key, Object value) {
		if (value == null)
			transientValues.remove(key);
		else
			transientValues.put(key, value);
	}

	/** Returns the node of this document with the given ID, or null. */
	public synchronized DocumentNode getObjectByID(long id) {
		DocumentNode n = getIndex().get(id);
		// An entry is stale when its node's ID has since changed or the node has left this tree;
		// the map is then rebuilt from the tree and looked up again.
		if (n != null && (n.getID() != id || n.getRoot() != root)) {
			nodesByID = null;
			n = getIndex().get(id);
		}
		return n;
	}

	private Map<Long, DocumentNode> getIndex() {
		if (nodesByID == null) {
			nodesByID = new HashMap<Long, DocumentNode>();
			for (DocumentNode n : root.getDescendants())
				register(n);
		}
		return nodesByID;
	}

	/** Gives a node whose ID another node of this document holds a fresh ID. */
	private void register(DocumentNode n) {
		DocumentNode other = nodesByID.get(n.getID());
		// Only a different node still in this tree counts as a clash; an entry for a detached node
		// is simply overwritten. New IDs are requested until one is free.
		while (other != null && other != n && other.getRoot() == root) {
			n.requestID(DocumentNode.newID());
			other = nodesByID.get(n.getID());
		}
		nodesByID.put(n.getID(), n);
	}

	synchronized void nodeAdded(DocumentNode subtree) {
		// If the map did not exist, building it already covers the new subtree; registering those
		// nodes again finds each one itself and changes nothing.
		getIndex();
		for (DocumentNode n : subtree.getDescendants())
			register(n);
	}

	synchronized void nodeRemoved(DocumentNode subtree) {
		if (nodesByID == null)
			return;
		for (DocumentNode n : subtree.getDescendants())
			nodesByID.remove(n.getID(), n);
	}

	synchronized void idChanged(DocumentNode n, long oldID) {
		if (nodesByID == null)
			return;
		nodesByID.remove(oldID, n);
		register(n);
	}
}
