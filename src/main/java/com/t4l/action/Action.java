/*
 * Defines the lifecycle every undoable edit goes through. doAction runs perform() under the
 * document's lock and marks the action finished or failed; undoAction runs revert() under the same
 * lock and marks it undone; redo is doAction again. Hooks registered on the action run after each
 * step, outside the lock. Each action gets an ID at construction, and the manager uses that ID as
 * the document's state ID. The selection after the action is stored as nodes and resolved through
 * the context, so the same action works on another collaborator's copy.
 */
package com.t4l.action;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An undoable change to a document. Subclasses say how to perform and revert the change and
 * which nodes it touches. Actions refer to nodes as objects, and a context resolves them by ID in
 * its document, so an action sent to another collaborator applies to that member's copy.
 */
public abstract class Action implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An action is NEW until first performed, FINISHED after a successful perform or redo, UNDONE
	 * after revert, and FAILED when perform threw.
	 */
	public enum ActionState {
		STATE_NEW, STATE_FINISHED, STATE_UNDONE, STATE_FAILED
	}

	/** Gives out IDs unique to this run, seeded at random so collaborators' IDs differ. */
	public static class ActionIDGenerator {
		/**
		 * The mask keeps the low 48 bits of the random seed, so the counter starts non-negative
		 * and far from overflow.
		 */
		private static final AtomicLong next = new AtomicLong(ThreadLocalRandom.current().nextLong() & 0xffffffffffffL);

		public static long nextLong() {
			// This is thread-safe: the first ID is the seed plus one, and each later one is one
			// higher.
			return next.incrementAndGet();
		}
	}

	/** What an action works in: a document and the manager performing it. */
	public static class ActionContext {
		private final ActionManager manager;
		private final Document document;

		public ActionContext(ActionManager manager, Document document) {
			this.manager = manager;
			this.document = document;
		}

		public ActionManager getActionManager() {
			return manager;
		}

		public Document getDocument() {
			return document;
		}

		/** The node of this context's document with the given node's ID (the node itself if it is there or not found). */
		@SuppressWarnings("unchecked")
		public <T extends DocumentNode> T resolve(T node) {
			// A node already in this context's tree (same root) needs no lookup, and neither does
			// one when there is no document to search.
			if (node == null || document == null || node.getRoot() == document.getRoot())
				return node;
			DocumentNode n = document.getObjectByID(node.getID());
			// If the ID isn't found here, the caller gets back the node it passed in.
			return n == null ? node : (T) n;
		}

		/** Throws if another collaborator holds a lock on any of these nodes. */
		public void checkUnlocked(DocumentNode... nodes) throws LockedException {
			// Without a manager or a group, no other member can hold locks, so nothing is checked.
			CollaborationGroup group = manager == null ? null : manager.getCollaborationGroup();
			if (group == null)
				return;
			for (HeldLock lock : group.getCurrentLocks()) {
				// Locks this member holds itself never block it.
				if (lock.getHolder().equals(group.getSelf()))
					continue;
				for (DocumentNode n : nodes) {
					// null entries are skipped, and the first node held by another member throws.
					if (n != null && lock.getProperties().getNodeID() == n.getID())
						throw new LockedException("\"" + n + "\" is locked by " + lock.getHolder());
				}
			}
		}
	}

	private final String actionID;
	private ActionState state = ActionState.STATE_NEW;
	private boolean transparent = false;
	private DocumentNode[] selectionAfterAction;
	/**
	 * The field is transient, so an action sent to collaborators arrives without hooks; the null
	 * case is handled wherever hooks is read.
	 */
	private transient List<ActionHook> hooks;

	protected Action(ActionContext context) {
		actionID = Long.toString(ActionIDGenerator.nextLong());
	}

	public String getActionID() {
		return actionID;
	}

	public ActionState getState() {
		return state;
	}

	/** A transparent action is not recorded for undo and does not make the document dirty. */
	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean b) {
		transparent = b;
	}

	public void addActionHook(ActionHook hook) {
		if (hooks == null)
			hooks = new CopyOnWriteArrayList<ActionHook>();
		hooks.add(hook);
	}

	public void addActionHook(final Runnable r) {
		addActionHook(new ActionHook() {
			public void run(ActionContext context, Action action) {
				r.run();
			}
		});
	}

	/** Performs (or redoes) the action while holding the document's lock, then runs the hooks. */
	public final void doAction(ActionContext context, TaskDescription td) {
		Document doc = context.getDocument();
		// The lock is held only around perform(), so the hooks run without it.
		if (doc != null)
			doc.getDocumentLock().lock();
		try {
			perform(context, td);
			// This is reached only when perform() returns normally.
			state = ActionState.STATE_FINISHED;
		} catch (RuntimeException e) {
			state = ActionState.STATE_FAILED;
			// The action is marked failed and the exception rethrown, so the hooks don't run.
			throw e;
		} finally {
			if (doc != null)
				doc.getDocumentLock().unlock();
		}
		runHooks(context);
	}

	/** Reverts a finished action. */
	public final void undoAction(ActionContext context) {
		// Undoing twice throws because the state is already UNDONE; a NEW or FAILED action can't
		// be undone either.
		if (state != ActionState.STATE_FINISHED)
			throw new IllegalStateException("Only a finished action can be undone (" + state + ").");
		Document doc = context.getDocument();
		if (doc != null)
			doc.getDocumentLock().lock();
		try {
			// If revert() throws, the state stays FINISHED, the hooks are skipped and the
			// exception goes to the caller.
			revert(context);
			state = ActionState.STATE_UNDONE;
		} finally {
			if (doc != null)
				doc.getDocumentLock().unlock();
		}
		runHooks(context);
	}

	protected void runHooks(ActionContext context) {
		if (hooks == null)
			return;
		for (ActionHook h : hooks) {
			try {
				h.run(context, this);
			} catch (RuntimeException e) {
				// A failing hook is printed, and the remaining hooks still run.
				e.printStackTrace();
			}
		}
	}

	List<ActionHook> getHooks() {
		// This returns the live list when there is one, otherwise a fresh empty list that isn't
		// kept.
		return hooks == null ? new ArrayList<ActionHook>() : hooks;
	}

	/** Makes the change (again, when redoing). */
	protected abstract void perform(ActionContext context, TaskDescription td);

	/** Takes the change back. */
	protected abstract void revert(ActionContext context);

	/** The nodes this action changes. */
	public abstract DocumentNode[] getChangedObjects(ActionContext context);

	/** The selection to show after the action: as set, or else the changed objects. */
	public DocumentNode[] getSelectionAfterAction(ActionContext context) {
		if (selectionAfterAction != null)
			return resolveAll(context, selectionAfterAction);
		return getChangedObjects(context);
	}

	public void setSelectionAfterAction(DocumentNode[] selection) {
		// The array is cloned so later changes to the caller's array don't alter the stored
		// selection; the nodes themselves are shared.
		selectionAfterAction = selection == null ? null : selection.clone();
	}

	boolean isSelectionAfterActionDefined() {
		return selectionAfterAction != null;
	}

	protected static DocumentNode[] resolveAll(ActionContext context, DocumentNode[] nodes) {
		DocumentNode[] r = new DocumentNode[nodes.length];
		for (int a = 0; a < nodes.length; a++)
			r[a] = context.resolve(nodes[a]);
		return r;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + actionID + ", " + state + "]";
	}
}
