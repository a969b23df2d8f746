/*
 * Groups a list of actions into one undoable step. Performing runs each sub-action in list order
 * through doAction, and undoing runs them in reverse. If one throws, the ones already done are
 * undone before the exception is rethrown, so the document is left as it was. The changed objects,
 * and the post-action selection when it is recalculated, are the union of the sub-actions' own, in
 * first-seen order.
 */
package com.t4l.action;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Several actions performed and undone as one. The hooks added to a combined action run once for
 * each of its actions.
 */
public class CombinedAction extends Action {
	private static final long serialVersionUID = 1L;

	/** Where the selection after the combined action comes from. */
	public enum PostActionSelection {
		/** The selection set on this action, or else the changed objects. */
		OWN,
		/** The sub-actions' selections when none was set on this action. */
		RECALCULATE_IF_UNDEFINED,
		/** Always the sub-actions' selections. */
		ALWAYS_RECALCULATE
	}

	private final List<Action> actions;
	private PostActionSelection postActionSelection = PostActionSelection.OWN;

	public CombinedAction(ActionContext context, List<? extends Action> actions) throws LockedException {
		super(context);
		// Copied, so changes to the caller's list afterwards do not change this action.
		this.actions = new ArrayList<Action>(actions);
	}

	public void setUseSubActionPostSelections(PostActionSelection p) {
		postActionSelection = p;
	}

	/** If one action fails, the ones before it are undone. */
	@Override
	protected void perform(ActionContext context, TaskDescription td) {
		// Counts finished sub-actions so the rollback undoes exactly those. For example, if the
		// third of five throws, done is 2 and actions 1 then 0 are undone.
		int done = 0;
		try {
			for (Action a : actions) {
				a.doAction(context, td);
				done++;
			}
		} catch (RuntimeException e) {
			for (int a = done - 1; a >= 0; a--)
				actions.get(a).undoAction(context);
			throw e;
		}
	}

	@Override
	protected void revert(ActionContext context) {
		// Reverse order, so each undo sees the state its own perform left.
		for (int a = actions.size() - 1; a >= 0; a--)
			actions.get(a).undoAction(context);
	}

	@Override
	protected void runHooks(ActionContext context) {
		// Each hook runs once for every sub-action, not once for the whole. A hook that throws is
		// printed and the rest still run.
		for (Action a : actions) {
			for (ActionHook h : getHooks()) {
				try {
					h.run(context, a);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public DocumentNode[] getChangedObjects(ActionContext context) {
		// The LinkedHashSet drops a node that several sub-actions changed and keeps first-seen
		// order.
		Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
		for (Action a : actions) {
			for (DocumentNode n : a.getChangedObjects(context))
				set.add(n);
		}
		return set.toArray(new DocumentNode[set.size()]);
	}

	@Override
	public DocumentNode[] getSelectionAfterAction(ActionContext context) {
		// OWN always defers to the base class, and RECALCULATE_IF_UNDEFINED recomputes only when
		// no selection was set on this action.
		if (postActionSelection == PostActionSelection.ALWAYS_RECALCULATE
				|| (postActionSelection == PostActionSelection.RECALCULATE_IF_UNDEFINED && !isSelectionAfterActionDefined())) {
			Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
			for (Action a : actions) {
				for (DocumentNode n : a.getSelectionAfterAction(context))
					set.add(n);
			}
			return set.toArray(new DocumentNode[set.size()]);
		}
		return super.getSelectionAfterAction(context);
	}
}
