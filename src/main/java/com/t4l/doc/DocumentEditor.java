/*
 * Declares what the rest of the program needs from the editor of one open document: naming, dirty
 * state and saving, the owning manager and frame, the selection, action, preference and repaint
 * services, a key-value property table with change listeners, the document itself and its
 * collaboration group.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Edits one document: its selection, its actions (undo, redo), its name, saving, and a table of
 * editor properties.
 */
public interface DocumentEditor {
	public String getName();

	/** Returns true if the name changed. */
	public boolean setName(String s);

	public boolean isRenameable();

	/**
	 * FileDocumentEditor answers this from its action manager's dirty flag and returns false when
	 * it has no action manager.
	 */
	public boolean isDirty();

	public boolean save();

	/**
	 * In FileDocumentEditor, asCopy writes the file without marking the document saved or renaming
	 * it, and a missing file first opens a dialog whose cancellation throws
	 * UserCancelledException.
	 */
	public boolean save(TaskDescription taskDescription, boolean asCopy);

	public DocumentManager getDocumentManager();

	public JFrame getRootFrame();

	public SelectionModel getSelectionModel();

	public ActionManager getActionManager();

	public PreferenceManager getPreferenceManager();

	public Repaintable getRepaintable();

	/** An editor property, or <code>defaultValue</code>. */
	public Object get(Object key, Object defaultValue);

	/** Sets an editor property (null removes it); returns true if it changed. */
	public boolean set(Object key, Object newValue);

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);

	public void addChangeListener(ChangeListener listener);

	public void removeChangeListener(ChangeListener listener);

	/** Forgets the undo history. */
	public void reset();

	/** Lets go of everything this editor holds. */
	public void release();

	public Document getDocument();

	public boolean setDocument(Document doc);

	public void revert() throws IOException;

	public boolean canRevert();

	public CollaborationGroup getCollaborationGroup();

	public void setCollaborationGroup(CollaborationGroup group);
}
