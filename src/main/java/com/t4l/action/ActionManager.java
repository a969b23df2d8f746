/*
 * Funnels every change to one document through a single-thread executor. Local perform(), undo()
 * and redo() calls, and actions received from the collaboration group, are all queued there, so
 * they run one at a time in submission order. The undoStack monitor guards both stacks and the
 * state IDs. stateID names the action that produced the current document, and comparing it with
 * savedStateID gives isDirty(). finishedIDs records which action IDs have run and is used with
 * wait and notify, so other threads can block in waitForAction(). Without a group, locks live in
 * localLocks by transaction ID; with one, the group handles them.
 */
package com.t4l.action;

import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.SelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Performs a document's actions one at a time on its own thread, keeps the undo and redo
 * history, and knows whether the document changed since it was last saved (each state of the
 * queue has an ID). With a collaboration group, locks go through the group, the actions
 * performed here are sent to the other members and theirs are performed here; undo is then off.
 */
public class ActionManager {
	/**
	 * The keys are weak, so a manager that is never released can still be garbage collected;
	 * cleanMemory() walks this set.
	 */
	private static final Map<ActionManager, Boolean> managers = new WeakHashMap<ActionManager, Boolean>();
	/**
	 * This is guarded by the managers lock and gives each manager its number.
	 */
	private static int managerCount = 0;

	/** One step of the history: the action, and the state and selection before it. */
	private static class Entry {
		final Action action;
		/**
		 * This is the state ID that undo returns to, so undoing back to the saved state makes the
		 * document no longer dirty.
		 */
		final String stateBefore;
		final DocumentNode[] selectionBefore;

		Entry(Action action, String stateBefore, DocumentNode[] selectionBefore) {
			this.action = action;
			this.stateBefore = stateBefore;
			this.selectionBefore = selectionBefore;
		}
	}

	private final Document document;
	private final Action.ActionContext context;
	private final ExecutorService worker;
	/**
	 * The newest step is at the end of each list, and both lists are guarded by the undoStack
	 * monitor.
	 */
	private final LinkedList<Entry> undoStack = new LinkedList<Entry>();
	private final LinkedList<Entry> redoStack = new LinkedList<Entry>();
	private final List<ActionManagerListener> listeners = new CopyOnWriteArrayList<ActionManagerListener>();
	/**
	 * The set keeps insertion order, so trimming drops the oldest IDs first.
	 */
	private final Set<String> finishedIDs = new LinkedHashSet<String>();
	/**
	 * Each lock maps to the transaction that holds it; this map is used only when no group is set.
	 */
	private final Map<DocumentNodeLock.LockProperties, Long> localLocks = new HashMap<DocumentNodeLock.LockProperties, Long>();
	/**
	 * It starts as base followed by the manager number, so a new document isn't dirty and its
	 * state never equals an action ID, which is all digits.
	 */
	private String stateID;
	private String savedStateID;
	private SelectionModel selectionModel;
	private CollaborationGroup group;
	private boolean released = false;

	private final CollaborationMessageListener groupListener = new CollaborationMessageListener() {
		public void messageReceived(CollaborationMessage message) {
			// Only do-action messages from other members are handled, since this member's own
			// actions were already performed here.
			if (message instanceof CollaborationActionMessage.CollaborationDoActionMessage
					&& !message.getSource().equals(group.getSelf())) {
				final Action action = (Action) ((CollaborationActionMessage.CollaborationDoActionMessage) message).getAction();
				// Remote actions are queued on the worker like local ones, so both run in one
				// order. remote is true, so they aren't recorded for undo or sent back out.
				submit(new Runnable() {
					public void run() {
						performNow(action, true);
					}
				});
			}
		}
	};

	public ActionManager(Document document) {
		this.document = document;
		this.context = new Action.ActionContext(this, document);
		int number;
		synchronized (managers) {
			// Numbers are taken under the managers lock, so two documents made at once get
			// different numbers.
			number = managerCount++;
			managers.put(this, Boolean.TRUE);
		}
		stateID = "base" + number;
		savedStateID = stateID;
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ActionManager-" + number);
			// The thread is a daemon, so a pending queue never keeps the JVM running.
			t.setDaemon(true);
			return t;
		});
	}

	/** A new context for building an action of this manager's document. */
	public Action.ActionContext newActionContext() {
		// Unlike getActionContext(), this returns a new object on each call.
		return new Action.ActionContext(this, document);
	}

	/** The context this manager performs actions in. */
	public Action.ActionContext getActionContext() {
		return context;
	}

	/** The selection model set after each action, undo and redo. */
	public void setSelectionModel(SelectionModel m) {
		selectionModel = m;
	}

	public void addActionManagerListener(ActionManagerListener l) {
		listeners.add(l);
	}

	public void removeActionManagerListener(ActionManagerListener l) {
		listeners.remove(l);
	}

	// ---- performing ----

	/** Queues the action; it runs on this manager's thread after the ones before it. */
	public void perform(final Action action) throws LockedException {
		// This is checked before queueing; after release() the executor would refuse the task
		// anyway.
		if (released)
			throw new IllegalStateException("This ActionManager was released.");
		submit(new Runnable() {
			public void run() {
				performNow(action, false);
			}
		});
	}

	private Future<?> submit(Runnable r) {
		return worker.submit(r);
	}

	private void performNow(Action action, boolean remote) {
		// The selection is captured before the action so that undo can restore it.
		DocumentNode[] before = selectionModel == null ? null : selectionModel.getSelection();
		String stateBefore = stateID;
		try {
			action.doAction(context, null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A failed action still counts as finished, so waiters wake; the state ID, the history
			// and the listeners are left untouched.
			finished(action.getActionID());
			return;
		}
		// Transparent actions change neither the state ID nor the history, so they never make the
		// document dirty.
		if (!action.isTransparent()) {
			synchronized (undoStack) {
				// Remote actions still move the state ID, so they make the document dirty, but
				// they are not put on the local undo stack.
				stateID = action.getActionID();
				if (!remote) {
					undoStack.addLast(new Entry(action, stateBefore, before));
					// A new action makes the undone steps unreachable.
					redoStack.clear();
					trim();
				}
			}
		}
		// Only local actions are sent, and only when the group is not local.
		if (!remote && group != null && !group.isLocal()) {
			try {
				group.sendMessage(new CollaborationActionMessage.CollaborationDoActionMessage(group.getSelf(),
						action.getActionID(), action));
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
		// Another member's action doesn't move this member's selection.
		if (selectionModel != null && !remote)
			selectionModel.setSelection(action.getSelectionAfterAction(context));
		// Waiters are released before listeners hear of the action.
		finished(action.getActionID());
		fire(action, ActionManagerEvent.Type.PERFORMED);
	}

	/** Drops the oldest steps beyond the undo limit preference. */
	private void trim() {
		// Without preferences the limit is 50; with that limit and 51 entries, the oldest one is
		// dropped.
		int limit = PreferenceManager.roaming == null ? 50 : PreferenceManager.roaming.getInt(UndoLimitPreference.KEY, 50);
		// A negative preference counts as 0 and empties the history.
		while (undoStack.size() > Math.max(0, limit))
			undoStack.removeFirst();
	}

	private void finished(String actionID) {
		synchronized (finishedIDs) {
			finishedIDs.add(actionID);
			Iterator<String> i = finishedIDs.iterator();
			// Only the newest 1000 IDs are kept; removing through the iterator avoids a
			// ConcurrentModificationException.
			while (finishedIDs.size() > 1000) {
				i.next();
				i.remove();
			}
			// This wakes every thread blocked in waitForAction() so it can recheck for its ID.
			finishedIDs.notifyAll();
		}
	}

	private void fire(Action action, ActionManagerEvent.Type type) {
		ActionManagerEvent e = new ActionManagerEvent(this, action, type);
		// Listeners are called on the worker thread, and one that throws doesn't stop the others.
		for (ActionManagerListener l : listeners) {
			try {
				l.actionPerformed(e);
			} catch (RuntimeException x) {
				x.printStackTrace();
			}
		}
	}

	/** Waits until the action with this ID was performed here; null waits for the queue to empty. */
	public void waitForAction(String actionID) {
		waitForAction(actionID, 0);
	}

	/**
	 * As waitForAction(String), giving up after <code>timeout</code> ms (0: no limit). Returns
	 * whether the action was performed.
	 */
	public boolean waitForAction(String actionID, long timeout) {
		// With no timeout the deadline is Long.MAX_VALUE, which the clock never reaches.
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		try {
			if (actionID == null) {
				// This is an empty task: since there is one worker, its Future completes only
				// after everything queued before it has run.
				Future<?> f = submit(() -> {
				});
				if (timeout > 0)
					f.get(timeout, TimeUnit.MILLISECONDS);
				else
					f.get();
				return true;
			}
			synchronized (finishedIDs) {
				while (!finishedIDs.contains(actionID)) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return false;
					// Each wait lasts at most a second before the deadline is rechecked, which
					// also copes with spurious wakeups.
					finishedIDs.wait(Math.min(left, 1000));
				}
			}
			return true;
		} catch (Exception e) {
			// A timeout, an interruption or a task refused after release() all give false.
			return false;
		}
	}

	// ---- undo and redo ----

	/** Undo is off while the document is shared with others. */
	public boolean canUndo() {
		synchronized (undoStack) {
			return !undoStack.isEmpty() && !isCollaborating();
		}
	}

	public boolean canRedo() {
		synchronized (undoStack) {
			return !redoStack.isEmpty() && !isCollaborating();
		}
	}

	/**
	 * A group that is local doesn't count as collaborating.
	 */
	private boolean isCollaborating() {
		return group != null && !group.isLocal();
	}

	/** Queues an undo of the latest action; does nothing if there is none. */
	public void undo() {
		submit(new Runnable() {
			public void run() {
				Entry e;
				synchronized (undoStack) {
					// This is checked again on the worker, since the history may have changed
					// after the undo was queued; taking the monitor again is allowed because Java
					// monitors are reentrant.
					if (!canUndo())
						return;
					e = undoStack.removeLast();
				}
				try {
					// If the undo fails, the entry ends up in neither stack and the state ID is
					// unchanged.
					e.action.undoAction(context);
				} catch (RuntimeException x) {
					x.printStackTrace();
					return;
				}
				synchronized (undoStack) {
					redoStack.addLast(e);
					// Suppose the document was saved after action A, so the state is A, and then B
					// was performed. Undoing B sets the state back to A, and isDirty() is false
					// again.
					stateID = e.stateBefore;
				}
				// The selection is restored only if a selection model existed when the action ran.
				if (selectionModel != null && e.selectionBefore != null)
					selectionModel.setSelection(e.selectionBefore);
				fire(e.action, ActionManagerEvent.Type.UNDONE);
			}
		});
	}

	/** Queues a redo of the latest undone action; does nothing if there is none. */
	public void redo() {
		submit(new Runnable() {
			public void run() {
				Entry e;
				synchronized (undoStack) {
					if (!canRedo())
						return;
					e = redoStack.removeLast();
				}
				try {
					// Redo reruns perform(), so an action must be able to perform again after a
					// revert.
					e.action.doAction(context, null);
				} catch (RuntimeException x) {
					x.printStackTrace();
					return;
				}
				synchronized (undoStack) {
					undoStack.addLast(e);
					// The state is the action's own ID again, so redoing back to a saved state
					// also counts as not dirty.
					stateID = e.action.getActionID();
				}
				if (selectionModel != null)
					selectionModel.setSelection(e.action.getSelectionAfterAction(context));
				fire(e.action, ActionManagerEvent.Type.REDONE);
			}
		});
	}

	// ---- state ----

	/** The ID of the document's current state: the last action that brought it there. */
	public String getQueueStateID() {
		synchronized (undoStack) {
			return stateID;
		}
	}

	/** Whether the document's state differs from the one last saved. */
	public boolean isDirty() {
		synchronized (undoStack) {
			// A state ID is never null, so after reset() sets the saved ID to null this stays true
			// until setSaved().
			return !stateID.equals(savedStateID);
		}
	}

	/** Records the current state as the saved one. */
	public void setSaved() {
		synchronized (undoStack) {
			savedStateID = stateID;
		}
	}

	/** Forgets the history; a dirty document stays dirty. */
	public void reset() {
		synchronized (undoStack) {
			boolean dirty = isDirty();
			undoStack.clear();
			redoStack.clear();
			// A document that isn't dirty keeps its saved ID. A dirty one gets null, so no later
			// state can match it until setSaved().
			if (dirty)
				savedStateID = null;
		}
	}

	/** Forgets everything and stops this manager's thread. */
	public void release() {
		released = true;
		// Listening to any group stops first, so no remote actions are queued after this.
		setCollaborationGroup(null);
		synchronized (undoStack) {
			undoStack.clear();
			redoStack.clear();
		}
		listeners.clear();
		selectionModel = null;
		// Tasks already queued still run, and new ones are refused.
		worker.shutdown();
		synchronized (managers) {
			managers.remove(this);
		}
	}

	/** Trims every live manager's history to the undo limit and forgets old finished IDs. */
	public static void cleanMemory() {
		ActionManager[] array;
		synchronized (managers) {
			// The set is copied so the managers lock isn't held while each manager is trimmed.
			array = managers.keySet().toArray(new ActionManager[0]);
		}
		for (ActionManager m : array) {
			synchronized (m.undoStack) {
				// trim() runs under the undoStack monitor here, as it does in performNow.
				m.trim();
			}
			synchronized (m.finishedIDs) {
				Iterator<String> i = m.finishedIDs.iterator();
				// Only 100 IDs are kept here, fewer than the 1000 kept after each action.
				while (m.finishedIDs.size() > 100) {
					i.next();
					i.remove();
				}
			}
		}
	}

	// ---- collaboration ----

	public CollaborationGroup getCollaborationGroup() {
		return group;
	}

	/** Joining a shared group clears the history. */
	public void setCollaborationGroup(CollaborationGroup newGroup) {
		if (newGroup == group)
			return;
		// The old group is detached first, so its messages stop reaching this document.
		if (group != null)
			group.removeMessageListener(groupListener);
		group = newGroup;
		if (group != null) {
			group.addMessageListener(groupListener);
			// A shared group drops the history, since it couldn't be undone anyway; a local group
			// keeps it.
			if (!group.isLocal()) {
				synchronized (undoStack) {
					undoStack.clear();
					redoStack.clear();
				}
			}
		}
	}

	/**
	 * Takes the locks for a transaction unless someone else holds one of them: through the group
	 * when there is one.
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends DocumentNodeLock.LockProperties> locks) {
		// The group takes the locks and decides on conflicts, and localLocks is ignored.
		if (group != null)
			return group.acquireLocks(transactionID, locks);
		synchronized (localLocks) {
			// There are two passes: every lock is checked before any is taken, so a conflict takes
			// none. A transaction may take again a lock it already holds.
			for (DocumentNodeLock.LockProperties p : locks) {
				Long holder = localLocks.get(p);
				if (holder != null && holder.longValue() != transactionID)
					return false;
			}
			for (DocumentNodeLock.LockProperties p : locks)
				localLocks.put(p, transactionID);
		}
		return true;
	}

	public void releaseLocks(Long transactionID, Collection<? extends DocumentNodeLock.LockProperties> locks) {
		// With a group, locks are released through it, just as they were acquired.
		if (group != null) {
			group.releaseLocks(transactionID, locks);
			return;
		}
		synchronized (localLocks) {
			for (DocumentNodeLock.LockProperties p : locks)
				localLocks.remove(p, transactionID);
		}
	}
}
