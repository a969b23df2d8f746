/*
 * Records edits to nodes' saved values as an undoable action by diffing. Change takes a snapshot
 * of every node's values, runs the caller's edit, takes a second snapshot, and keeps per node only
 * the keys whose values differ. The action stores both snapshots. On perform or revert it writes
 * just those keys from the after or before snapshot, then clears cached paints.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A change to the saved values of nodes (such as their fill or outline) as one undoable step:
 * {@link #change} makes it at once, then records it, so it marks the document changed, undoes,
 * redoes and reaches collaborators.
 */
public class ChangeValuesAction extends Action {
	private static final long serialVersionUID = 1L;
	private final DocumentNode[] nodes;
	/** Per node, the keys the change set, and their values before and after it (absent: null). */
	private final String[][] keys;
	private final DocumentAttributes[] before, after;

	ChangeValuesAction(ActionContext context, DocumentNode[] nodes, String[][] keys, DocumentAttributes[] before, DocumentAttributes[] after) {
		super(context);
		context.checkUnlocked(nodes);
		this.nodes = nodes;
		this.keys = keys;
		this.before = before;
		this.after = after;
	}

	/**
	 * Runs change, which sets values of the nodes, and makes it an undoable step of am (with no
	 * manager, or no node in a document, it is only run). The selection becomes selection.
	 */
	public static void change(ActionManager am, DocumentNode[] nodes, DocumentNode[] selection, Runnable change) {
		// Without a manager, with no nodes, or when the first node has no parent, the edit runs
		// with no snapshot and leaves nothing to undo.
		if (am == null || nodes.length == 0 || nodes[0].getParent() == null) {
			change.run();
			return;
		}
		DocumentAttributes[] before = snapshot(nodes);
		change.run();
		DocumentAttributes[] after = snapshot(nodes);
		String[][] keys = new String[nodes.length][];
		boolean changed = false;
		for (int i = 0; i < nodes.length; i++) {
			Set<String> k = new LinkedHashSet<String>(Arrays.asList(before[i].getKeys()));
			k.addAll(Arrays.asList(after[i].getKeys()));
			final DocumentAttributes b = before[i], a = after[i];
			// A key counts as changed when its old and new values are unequal by Objects.equals; a
			// key on one side only is compared with null. Example: fill red before and blue after,
			// outline unchanged, gives keys {fill}.
			k.removeIf(key -> Objects.equals(b.get(key), a.get(key)));
			keys[i] = k.toArray(new String[k.size()]);
			changed |= keys[i].length > 0;
		}
		// When no node changed, nothing is recorded, so an edit that set the same values adds no
		// empty undo step.
		if (!changed)
			return;
		ChangeValuesAction a = new ChangeValuesAction(am.newActionContext(), nodes.clone(), keys, before, after);
		a.setSelectionAfterAction(selection);
		am.perform(a);
	}

	private static DocumentAttributes[] snapshot(DocumentNode[] nodes) {
		DocumentAttributes[] r = new DocumentAttributes[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			r[i] = new DocumentAttributes();
			for (String key : nodes[i].getValueKeys())
				r[i].put(key, nodes[i].getValue(key));
		}
		return r;
	}

	private void apply(ActionContext context, DocumentAttributes[] values) {
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = context.resolve(nodes[i]);
			for (String key : keys[i])
				n.setValue(key, values[i].get(key));
			// Every key's cached paint is cleared, not only the changed keys', so no paint derived
			// from an older value is kept.
			for (String key : n.getValueKeys())
				n.setTransientValue(key + ".paint", null); // paints made from saved values are made again
			if (n instanceof VisualMember)
				((VisualMember) n).invalidate();
		}
	}

	protected void perform(ActionContext context, TaskDescription td) {
		apply(context, after);
	}

	protected void revert(ActionContext context) {
		apply(context, before);
	}

	public DocumentNode[] getChangedObjects(ActionContext context) {
		return resolveAll(context, nodes);
	}
}
