/*
 * Removes nodes from their parents and puts them back on undo. Perform resolves the nodes and
 * records each one's parent and index, then removes them from the highest index down. Revert
 * reinserts from the lowest index up, so each insert lands at the index it had before.
 */
package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Takes nodes out of their parents; undoing puts each back at its old index.
 */
public class RemoveAction extends Action {
	private static final long serialVersionUID = 1L;

	private final DocumentNode[] nodes;
	/**
	 * Filled by perform and read by revert, so revert needs a perform to have run first.
	 */
	private DocumentNode[] parents;
	private int[] indices;

	public RemoveAction(ActionContext context, DocumentNode[] nodes) throws LockedException {
		super(context);
		context.checkUnlocked(nodes);
		this.nodes = nodes.clone();
	}

	@Override
	protected void perform(ActionContext context, TaskDescription td) {
		DocumentNode[] n = resolveAll(context, nodes);
		parents = new DocumentNode[n.length];
		indices = new int[n.length];
		for (int a = 0; a < n.length; a++) {
			parents[a] = n[a].getParent();
			// A node with no parent gets index -1, and revert skips it.
			indices[a] = parents[a] == null ? -1 : parents[a].getIndex(n[a]);
		}
		// highest index first, so the recorded indices stay true
		for (Integer a : order(false))
			n[a].removeFromParent();
	}

	@Override
	protected void revert(ActionContext context) {
		DocumentNode[] n = resolveAll(context, nodes);
		// Ascending order matters. With nodes at 2 and 5 in one parent, index 2 is restored first,
		// so the insert at 5 counts the node already back at 2.
		for (Integer a : order(true)) {
			if (parents[a] != null)
				context.resolve(parents[a]).insert(n[a], indices[a]);
		}
	}

	/**
	 * Returns positions in nodes sorted by recorded index. For example, indices [4, 1, 7] give [1,
	 * 0, 2] ascending and [2, 0, 1] descending; indices from different parents share one ordering.
	 */
	private Integer[] order(final boolean ascending) {
		Integer[] order = new Integer[nodes.length];
		for (int a = 0; a < order.length; a++)
			order[a] = a;
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return ascending ? indices[a] - indices[b] : indices[b] - indices[a];
			}
		});
		return order;
	}

	@Override
	public DocumentNode[] getChangedObjects(ActionContext context) {
		return resolveAll(context, nodes);
	}

	/** Nothing is selected after a removal unless a selection was set. */
	@Override
	public DocumentNode[] getSelectionAfterAction(ActionContext context) {
		if (isSelectionAfterActionDefined())
			return super.getSelectionAfterAction(context);
		return new DocumentNode[0];
	}
}
