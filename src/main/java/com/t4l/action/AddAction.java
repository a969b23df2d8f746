/*
 * Inserts a fixed list of nodes under one parent and removes them again on undo. The first perform
 * picks the insert position, may center canvas members, and records each child's final index.
 * Later performs, the redos, reinsert at those recorded indices so the children end where they
 * were. The parent is resolved through the ActionContext on perform, and each child on revert.
 */
package com.t4l.action;

import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

/**
 * Adds nodes to a parent at an index; undoing takes them out again.
 */
public class AddAction extends Action {
	private static final long serialVersionUID = 1L;

	/** How the added nodes came to be. */
	public enum AddType {
		NORMAL, CLONED, PASTED
	}

	private final DocumentNode parent;
	private final DocumentNode[] children;
	private final int index;
	private boolean center;
	private final AddType type;
	/**
	 * Null until the first perform; once it is set, a perform counts as a redo and takes the
	 * second branch.
	 */
	private int[] indices;
	private transient TaskDescription taskDescription;
	private transient ScrollablePreview.WorkspaceMode actionMode;

	/**
	 * Adds <code>children</code> in order starting at <code>index</code> (-1 appends). With
	 * <code>center</code>, members added to a canvas are centered on it the first time.
	 */
	public AddAction(ActionContext context, DocumentNode parent, DocumentNode[] children, int index, boolean center,
			AddType type, TaskDescription td) throws LockedException {
		super(context);
		if (parent == null)
			throw new NullPointerException();
		// Fails on a locked parent while the action is built, so a LockedException comes before
		// anything changes.
		context.checkUnlocked(parent);
		this.parent = parent;
		// Copied, so later changes to the caller's array do not change what is added or removed.
		this.children = children.clone();
		this.index = index;
		this.center = center;
		this.type = type == null ? AddType.NORMAL : type;
		this.taskDescription = td;
	}

	public AddType getAddType() {
		return type;
	}

	/** The workspace mode the window was in before the addition. */
	public void setActionMode(ScrollablePreview.WorkspaceMode mode) {
		actionMode = mode;
	}

	public ScrollablePreview.WorkspaceMode getActionMode() {
		return actionMode;
	}

	@Override
	protected void perform(ActionContext context, TaskDescription td) {
		// A call with no task description falls back to the one given at construction.
		if (td == null)
			td = taskDescription;
		DocumentNode p = context.resolve(parent);
		if (td != null) {
			td.setIndeterminate(false);
			td.setProgress(0, children.length);
		}
		if (indices == null) {
			// An index below zero or past the end appends. For example, with 3 existing children,
			// index -1 or 7 gives 3, while index 1 puts the first new node at 1 and the next at 2.
			int i = index < 0 || index > p.getChildCount() ? p.getChildCount() : index;
			for (int a = 0; a < children.length; a++) {
				// Centering is done before the insert, and only on a first perform.
				if (center && p instanceof VisualCanvas && children[a] instanceof VisualMember)
					((VisualCanvas) p).center((VisualMember) children[a]);
				p.insert(children[a], i++);
				if (td != null)
					td.setProgress(a + 1);
			}
			// Cleared so centering never repeats on a redo.
			center = false;
			// Read back from the parent after every insert, so each entry is the child's final
			// position, which the redo branch needs.
			indices = new int[children.length];
			for (int a = 0; a < children.length; a++)
				indices[a] = p.getIndex(children[a]);
		} else {
			// Reinserted in the original order at the indices recorded after the first perform.
			for (int a = 0; a < children.length; a++)
				p.insert(children[a], indices[a]);
		}
	}

	@Override
	protected void revert(ActionContext context) {
		// Removed last to first, the reverse of the insertion order.
		for (int a = children.length - 1; a >= 0; a--)
			context.resolve(children[a]).removeFromParent();
	}

	@Override
	public DocumentNode[] getChangedObjects(ActionContext context) {
		return resolveAll(context, children);
	}
}
