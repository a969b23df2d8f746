/*
 * Forwards getSelection, getLeadingSelection and their setters to the attached SelectionModel,
 * falling back to its own inherited state when none is attached. addSelectionModel moves two relay
 * listeners from the old model to the new one. This delegate's own listeners therefore hear the
 * change and pre-change events of whichever model is attached now. The identity check in each
 * relay ignores events from a model that has been detached.
 */
package com.t4l.doc.swing;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

/**
 * A window's selection model: it stands for the selection model of whichever document is
 * selected (set with addSelectionModel) and passes on that model's events.
 */
public class SelectionModelDelegate extends SelectionModel {
	private SelectionModel model;

	private final SelectionListener changeRelay = new SelectionListener() {
		public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// Drops a late event from a model that has already been replaced.
			if (m == model)
				fireListeners(oldSelection, newSelection);
		}
	};

	private final SelectionListener preChangeRelay = new SelectionListener() {
		public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			if (m == model)
				firePreChangeListeners(oldSelection, newSelection);
		}
	};

	/** The delegate of the given window. */
	public SelectionModelDelegate(ApplicationFrame frame) {
	}

	/** Makes this delegate stand for the given model (the selected document's). */
	public synchronized void addSelectionModel(SelectionModel m) {
		// Attaching the same model again does nothing, which keeps the relays from being
		// registered twice.
		if (m == model)
			return;
		// The relays come off the old model first, so it stops feeding this delegate.
		if (model != null) {
			model.removeChangeListener(changeRelay);
			model.removePreChangeListener(preChangeRelay);
		}
		model = m;
		if (model != null) {
			model.addChangeListener(changeRelay);
			model.addPreChangeListener(preChangeRelay);
		}
	}

	@Override
	public DocumentNode[] getSelection() {
		// A local copy, so a concurrent addSelectionModel cannot change the model between the null
		// test and the call.
		SelectionModel m = model;
		return m == null ? super.getSelection() : m.getSelection();
	}

	@Override
	public DocumentNode getLeadingSelection() {
		SelectionModel m = model;
		return m == null ? super.getLeadingSelection() : m.getLeadingSelection();
	}

	@Override
	public void setSelection(DocumentNode[] nodes) {
		SelectionModel m = model;
		if (m == null)
			super.setSelection(nodes);
		else
			m.setSelection(nodes);
	}

	@Override
	public void setLeadingSelection(DocumentNode node) {
		SelectionModel m = model;
		if (m == null)
			super.setLeadingSelection(node);
		else
			m.setLeadingSelection(node);
	}
}
