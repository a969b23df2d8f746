/*
 * Walks a document tree depth first, calling the subclass hook on each node before its children,
 * and offers rename for moving old keys to new ones.
 */
package com.t4l.visual.deprecated;

import com.t4l.tree.DocumentNode;

/** Brings values written by older versions up to date, in a node and below it. */
public abstract class DeprecationFilter {
	public void filter(DocumentNode node) {
		filterNode(node);
		for (DocumentNode child : node.getChildArray())
			filter(child);
	}

	protected abstract void filterNode(DocumentNode node);

	/** Moves a value to a new key (quietly) unless the new key already has one. */
	protected static void rename(DocumentNode n, String oldKey, String newKey) {
		Object v = n.getValue(oldKey);
		if (v == null)
			return;
		if (n.getValue(newKey) == null)
			n.setValue(newKey, v, true);
		// The old key is cleared even when the new key already held a value, so the older value is
		// dropped in that case.
		n.setValue(oldKey, null, true);
	}
}
