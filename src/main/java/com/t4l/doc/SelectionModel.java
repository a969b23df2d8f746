/*
 * Tracks the selected nodes in order and a leading node among them. setSelection drops nulls and
 * repeats, tells the pre-change listeners, and then stores the array. It then tells the change
 * listeners with copies of the arrays. Listeners always run outside the lock, so they may read or
 * change the model. setLeadingSelection either fires with old and new equal, or goes through
 * setSelection to add the node first.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selected nodes of a document, one of which leads. Pre-change listeners hear of a change
 * before it is made, change listeners after.
 */
public class SelectionModel {
	/**
	 * Never null; starts empty.
	 */
	private DocumentNode[] selection = new DocumentNode[0];
	private DocumentNode leading;
	private final List<SelectionListener> listeners = new CopyOnWriteArrayList<SelectionListener>();
	private final List<SelectionListener> preListeners = new CopyOnWriteArrayList<SelectionListener>();

	public synchronized DocumentNode[] getSelection() {
		// A copy, so callers cannot change the stored array.
		return selection.clone();
	}

	/** The leading node: the last one made leading, or the first selected. Null if none. */
	public synchronized DocumentNode getLeadingSelection() {
		return leading;
	}

	/** Null entries and repeats are dropped. */
	public void setSelection(DocumentNode[] nodes) {
		// Keeps first occurrences in their order; the contains check makes this quadratic in the
		// node count.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (nodes != null) {
			for (DocumentNode n : nodes) {
				if (n != null && !list.contains(n))
					list.add(n);
			}
		}
		DocumentNode[] newSelection = list.toArray(new DocumentNode[list.size()]);
		DocumentNode[] old;
		synchronized (this) {
			// The comparison is by order too, so [A,B] and [B,A] count as a change.
			if (Arrays.equals(selection, newSelection))
				return;
			old = selection.clone();
		}
		// Pre-change listeners see the old selection still in place when they are called.
		fire(preListeners, old, newSelection);
		synchronized (this) {
			selection = newSelection;
			// The lead survives when it is still selected; otherwise the first node leads. For
			// [A,B] with B leading, setting [C,A] makes C lead.
			if (!list.contains(leading))
				leading = list.isEmpty() ? null : list.get(0);
		}
		// Listeners get their own copy, so changing it leaves the model unchanged.
		fireListeners(old, newSelection.clone());
	}

	/** Makes the node lead, adding it to the selection if needed. */
	public void setLeadingSelection(DocumentNode node) {
		boolean contained;
		synchronized (this) {
			// A null node counts as contained, so passing null clears the lead without changing
			// the selection.
			contained = node == null || Arrays.asList(selection).contains(node);
			if (contained) {
				if (leading == node)
					return;
				leading = node;
			}
		}
		if (contained) {
			DocumentNode[] s = getSelection();
			// The same array as old and new signals a change of lead alone.
			fireListeners(s, s);
		} else {
			DocumentNode[] s = getSelection();
			DocumentNode[] t = Arrays.copyOf(s, s.length + 1);
			t[s.length] = node;
			// The listeners called here still see the earlier lead; the node is made to lead only
			// afterwards, with no further event.
			setSelection(t);
			synchronized (this) {
				leading = node;
			}
		}
	}

	public void addChangeListener(SelectionListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(SelectionListener l) {
		listeners.remove(l);
	}

	public void addPreChangeListener(SelectionListener l) {
		if (!preListeners.contains(l))
			preListeners.add(l);
	}

	public void removePreChangeListener(SelectionListener l) {
		preListeners.remove(l);
	}

	/** Tells the change listeners the selection changed from old to new. */
	public void fireListeners(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		fire(listeners, oldSelection, newSelection);
	}

	protected void firePreChangeListeners(DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		fire(preListeners, oldSelection, newSelection);
	}

	private void fire(List<SelectionListener> list, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
		// CopyOnWriteArrayList iterates over a snapshot, so a listener may remove itself while
		// being called.
		for (SelectionListener l : list) {
			try {
				l.selectionChanged(this, oldSelection, newSelection);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
