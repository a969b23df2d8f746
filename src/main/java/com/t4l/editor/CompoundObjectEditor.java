/*
 * Combines several editors into one. Its rows are the child editors' rows joined in order, and it
 * accepts an object any child accepts. It shows while any child should show. Only the children
 * that should show are added to the inspector and the object menu.
 */
package com.t4l.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

/** An editor made of other editors: it shows those of its editors that should show. */
public class CompoundObjectEditor extends Editor {
	protected final Editor[] editors;

	public CompoundObjectEditor(ApplicationFrame appFrame, Editor[] editors) {
		super(appFrame);
		this.editors = editors;
	}

	public Editor[] getEditors() {
		// A copy, so callers cannot change this editor's array.
		return editors.clone();
	}

	public JComponent[][] getComponents() {
		ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();
		// Includes the rows of every child editor, whether or not that editor should show.
		for (Editor e : editors)
			for (JComponent[] row : e.getComponents())
				rows.add(row);
		return rows.toArray(new JComponent[rows.size()][]);
	}

	public void updateComponents() {
		for (Editor e : editors)
			e.updateComponents();
	}

	public boolean acceptsObject(DocumentNode obj) {
		for (Editor e : editors)
			if (e.acceptsObject(obj))
				return true;
		return false;
	}

	public boolean shouldShow() {
		for (Editor e : editors)
			if (e.shouldShow())
				return true;
		return false;
	}

	public boolean addToInspector(InspectorLayout layout) {
		boolean added = false;
		for (Editor e : editors)
			if (e.shouldShow())
				added |= e.addToInspector(layout);
		return added;
	}

	public void updateObjectMenu(JMenu menu) {
		for (Editor e : editors)
			if (e.shouldShow())
				e.updateObjectMenu(menu);
	}

	public void updateEditorLocale(Locale l) {
		// Every child is relabelled, hidden or not, so a hidden editor that later shows already
		// has the current locale.
		for (Editor e : editors)
			e.updateLocale(l);
	}
}
