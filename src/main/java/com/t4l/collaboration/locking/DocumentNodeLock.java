/*
 * Describes a lockable unit of a document: a node ID paired with a property name, compared by
 * value through equals and hashCode. Editing a text box needs exactly one such unit, its text
 * property.
 */
package com.t4l.collaboration.locking;

import com.t4l.visual.VisualTextBox;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/** Names what a member locks while editing a node, so no other member edits it at the same time. */
public class DocumentNodeLock {

	/** The property of a node a text box's editor holds: its text. */
	public static final String TEXT = "text";

	/** The locks that editing a text box needs. */
	public static Collection<? extends LockProperties> lockProperties(VisualTextBox textBox) {
		// The lock is keyed by the box's ID, so every editor of the same box asks for an equal
		// lock.
		return Collections.singletonList(new LockProperties(textBox.getID(), TEXT));
	}

	/** One property of one node (by node ID). Equal by node and property. */
	public static class LockProperties implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long nodeID;
		private final String property;

		public LockProperties(long nodeID, String property) {
			this.nodeID = nodeID;
			this.property = property;
		}

		public long getNodeID() {
			return nodeID;
		}

		public String getProperty() {
			return property;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LockProperties)) return false;
			LockProperties p = (LockProperties)obj;
			// The property must not be null, because a null property makes both equals and
			// hashCode throw NullPointerException.
			return p.nodeID==nodeID && p.property.equals(property);
		}

		@Override
		public int hashCode() {
			return Long.hashCode(nodeID)*31+property.hashCode();
		}

		@Override
		public String toString() {
			// Prints as the node ID, a dot and the property, for example 42.text.
			return nodeID+"."+property;
		}
	}
}
