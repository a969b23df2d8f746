/*
 * Listener interface called with the model and copies of the selection before and after a change.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;

/**
 * Hears of changes to a SelectionModel.
 */
public interface SelectionListener {
	public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection);
}
