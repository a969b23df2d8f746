/*
 * Keeps a window's open editors in a DefaultListModel, which views such as TabbedDocumentPanel
 * listen to. It refuses editors past the limit. It tracks one selected editor and tells the change
 * listeners whenever that changes. A single relay listener is added to each open editor's
 * ActionManager and removed on close. It forwards that editor's actions to this manager's action
 * listeners.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The open documents of one window, up to a limit, as a list model. Change listeners hear when
 * the selected editor changes; action listeners hear of the actions of every open document.
 */
public class SimpleDocumentManager implements DocumentManager {
	private final JFrame frame;
	private final int limit;
	private final DefaultListModel<DocumentEditor> list = new DefaultListModel<DocumentEditor>();
	private DocumentEditor selected;
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private final List<ActionManagerListener> actionListeners = new CopyOnWriteArrayList<ActionManagerListener>();

	/**
	 * Shared by every open editor, so removeDocumentEditor can remove exactly this instance.
	 */
	private final ActionManagerListener relay = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			for (ActionManagerListener l : actionListeners) {
				try {
					l.actionPerformed(e);
				} catch (RuntimeException x) {
					x.printStackTrace();
				}
			}
		}
	};

	/** <code>limit</code> is how many documents may be open at once. */
	public SimpleDocumentManager(JFrame frame, int limit) {
		this.frame = frame;
		this.limit = limit;
	}

	public JFrame getRootFrame() {
		return frame;
	}

	public DefaultListModel<DocumentEditor> getList() {
		return list;
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		return list.get(index);
	}

	public boolean containsDocumentEditor(DocumentEditor e) {
		return list.contains(e);
	}

	/** Whether no more documents may be opened. */
	public boolean isFull() {
		// A limit of zero or less makes the manager always full.
		return list.size() >= limit;
	}

	/** Adds an editor and selects it. */
	public void addDocumentEditor(DocumentEditor e) {
		// An editor already open is ignored before the limit is checked, so re-adding never
		// throws.
		if (list.contains(e))
			return;
		if (isFull())
			throw new IllegalStateException("No more than " + limit + " documents can be open.");
		ActionManager am = e.getActionManager();
		// Editors without an ActionManager are still listed; only their actions go unrelayed.
		if (am != null)
			am.addActionManagerListener(relay);
		list.addElement(e);
		setSelectedDocumentEditor(e);
	}

	/** Removes an editor; if it was selected, its neighbour is selected. */
	public void removeDocumentEditor(DocumentEditor e) {
		int index = list.indexOf(e);
		if (index < 0)
			return;
		ActionManager am = e.getActionManager();
		if (am != null)
			am.removeActionManagerListener(relay);
		list.remove(index);
		// The editor that took the removed index is selected, or the new last one. Removing index
		// 2 of three selects index min(2,1)=1, and removing the only editor selects none.
		if (selected == e)
			setSelectedDocumentEditor(list.isEmpty() ? null : list.get(Math.min(index, list.size() - 1)));
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return selected;
	}

	public int getSelectedDocumentEditorIndex() {
		return selected == null ? -1 : list.indexOf(selected);
	}

	/** Selects an open editor (or none, with null). */
	public void setSelectedDocumentEditor(DocumentEditor e) {
		if (e != null && !list.contains(e))
			throw new IllegalArgumentException("The editor is not open here.");
		// Reselecting the same editor fires nothing.
		if (e == selected)
			return;
		selected = e;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : changeListeners)
			l.stateChanged(event);
	}

	public void addChangeListener(ChangeListener l) {
		// Unlike SelectionModel, adding the same listener twice registers it twice.
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void addActionListener(ActionManagerListener l) {
		actionListeners.add(l);
	}

	public void removeActionListener(ActionManagerListener l) {
		actionListeners.remove(l);
	}
}
