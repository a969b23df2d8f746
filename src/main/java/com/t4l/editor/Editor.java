/*
 * Base for inspector editors bound to one ApplicationFrame. Selection queries go through the
 * frame's selection model, giving an empty array or null when there is none. acceptsSelection and
 * shouldShow build on acceptsObject. addToInspector turns each row from getComponents into one
 * InspectorLayout call chosen by the row's length. Settings are read from the frame's document
 * editor first, then from a local table, and are written to both.
 */
package com.t4l.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The controls for one kind of object in the inspector. An editor is shown while it accepts
 * the window's selection; it supplies its components, lays them out, keeps them up to date, and
 * may add items to the object menu and the canvas's contextual menu.
 * <p>Editor settings (see {@link #setString(String, String)}) live in the current document
 * editor, so property listeners on it hear of each change.
 */
public abstract class Editor implements Localizable {
	/** The insets editors put around their components. */
	public static Insets normalInsets = new Insets(3, 3, 3, 3);

	protected final ApplicationFrame appFrame;
	/**
	 * Fallback store for settings, used when there is no document editor or it holds no value for
	 * the key.
	 */
	private final Hashtable<String, Object> localSettings = new Hashtable<String, Object>();

	public Editor(ApplicationFrame appFrame) {
		this.appFrame = appFrame;
	}

	/** The rows of components of this editor (a null entry leaves a gap). */
	public abstract JComponent[][] getComponents();

	/** Brings the components in line with the selection and settings. */
	public abstract void updateComponents();

	/** Whether this editor can edit the object. */
	public abstract boolean acceptsObject(DocumentNode obj);

	/** By default an editor accepts a non-empty selection it accepts every object of. */
	public boolean acceptsSelection() {
		// True here means an empty selection is not accepted.
		return acceptsAllInSelection(true);
	}

	/** Whether this editor should be in the inspector now. */
	public boolean shouldShow() {
		return acceptsSelection();
	}

	/** SwingConstants.TOP or BOTTOM: which group of the inspector this editor joins. */
	public int getEditingPanelAlignment() {
		return SwingConstants.TOP;
	}

	public boolean acceptsAllInSelection(boolean mustBeNonEmpty) {
		return acceptsAllObjects(getSelection(), mustBeNonEmpty);
	}

	public boolean acceptsAllObjects(DocumentNode[] nodes, boolean mustBeNonEmpty) {
		// A null or empty array gives true only when mustBeNonEmpty is false; for example,
		// acceptsAllObjects(new DocumentNode[0], true) is false.
		if (nodes == null || nodes.length == 0)
			return !mustBeNonEmpty;
		// One rejected node rejects the whole array.
		for (DocumentNode n : nodes)
			if (!acceptsObject(n))
				return false;
		return true;
	}

	public boolean acceptsLeadingSelection() {
		DocumentNode lead = getLeadingSelection();
		return lead != null && acceptsObject(lead);
	}

	public DocumentNode[] getSelection() {
		DocumentNode[] s = appFrame.getSelectionModel() == null ? null : appFrame.getSelectionModel().getSelection();
		// Never returns null, so callers can loop over the result directly.
		return s == null ? new DocumentNode[0] : s;
	}

	public DocumentNode getLeadingSelection() {
		return appFrame.getSelectionModel() == null ? null : appFrame.getSelectionModel().getLeadingSelection();
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return appFrame.getVisualCanvasPanel();
	}

	public DocumentEditor getDocumentEditor() {
		return appFrame.getDocumentEditor();
	}

	/**
	 * Adds the components to the inspector, a row per row of getComponents(): one component
	 * alone, a label and a control, or a label, control and accessory.
	 * @return whether anything was added.
	 */
	public boolean addToInspector(InspectorLayout layout) {
		boolean added = false;
		for (JComponent[] row : getComponents()) {
			// Null or empty rows add nothing and do not count towards the result.
			if (row == null || row.length == 0)
				continue;
			if (row.length == 1) {
				// A lone null entry is skipped but still makes the result true.
				if (row[0] != null)
					layout.addRow(row[0], SwingConstants.LEFT, true);
			} else if (row.length == 2) {
				// Two entries: a label and a stretched control.
				layout.addRow(row[0], row[1], true);
			} else if (row.length == 3) {
				// Three entries: a label, an unstretched control and an accessory.
				layout.addRow(row[0], row[1], false, row[2]);
			} else {
				// Four or more entries: the first is the label and the rest go in as a row of
				// controls; for example, a row of 5 gives a 4-element array.
				JComponent[] rest = new JComponent[row.length - 1];
				System.arraycopy(row, 1, rest, 0, rest.length);
				layout.addRow(row[0], rest);
			}
			added = true;
		}
		return added;
	}

	/** The components side by side in one transparent panel. */
	protected static JPanel createPanel(JComponent... components) {
		return InspectorGridBagLayout.bundle(components);
	}

	/** Adds this editor's items to the object menu; by default it has none. */
	public void updateObjectMenu(JMenu menu) {
	}

	/** Adds this editor's items to the canvas's contextual menu; by default it has none. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
	}

	public void updateLocale(Locale l) {
		updateEditorLocale(l);
	}

	/** Relabels every localizable component. */
	public void updateEditorLocale(Locale locale) {
		// Components that are not Localizable, and null entries, are passed over.
		for (JComponent[] row : getComponents())
			for (JComponent c : row)
				if (c instanceof Localizable)
					((Localizable) c).updateLocale(locale);
	}

	/**
	 * Keeps the selected cell of the list inside the scroll pane visible, when the selection
	 * changes and when the scroll pane is resized.
	 */
	public static void scrollListSelectionToVisible(JScrollPane scrollPane) {
		// Only a JList view is handled; any other view makes this do nothing.
		if (!(scrollPane.getViewport().getView() instanceof JList))
			return;
		final JList<?> list = (JList<?>) scrollPane.getViewport().getView();
		final Runnable scroll = new Runnable() {
			public void run() {
				int i = list.getSelectedIndex();
				// An index of -1, meaning nothing is selected, is skipped.
				if (i >= 0)
					list.ensureIndexIsVisible(i);
			}
		};
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				scroll.run();
			}
		});
		// A resize can push the selected cell out of view, so it is scrolled back in.
		scrollPane.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				scroll.run();
			}
		});
	}

	/////////// settings

	protected Object getSetting(String key, Object defaultValue) {
		DocumentEditor de = getDocumentEditor();
		// The document editor's value wins; a null there falls through to the local table, then to
		// the default.
		Object v = de != null ? de.get(key, null) : null;
		if (v == null)
			v = localSettings.get(key);
		return v == null ? defaultValue : v;
	}

	protected void setSetting(String key, Object value) {
		// A null removes the key, since a Hashtable rejects null values; the null is still passed
		// on to the document editor.
		if (value == null)
			localSettings.remove(key);
		else
			localSettings.put(key, value);
		DocumentEditor de = getDocumentEditor();
		if (de != null)
			de.set(key, value);
	}

	public void setString(String key, String value) {
		setSetting(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object v = getSetting(key, null);
		// The stored value is parsed from its string form, so a Boolean or the string "true" (any
		// case) gives true, and anything else, such as "yes", gives false.
		return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
	}

	public void setBoolean(String key, boolean value) {
		setSetting(key, Boolean.valueOf(value));
	}

	public int getInt(String key, int defaultValue) {
		Object v = getSetting(key, null);
		try {
			// A value that does not parse as an int, such as "3.5", yields the default instead of
			// throwing.
			return v == null ? defaultValue : Integer.parseInt(v.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setInt(String key, int value) {
		setSetting(key, Integer.valueOf(value));
	}

	public float getFloat(String key, float defaultValue) {
		Object v = getSetting(key, null);
		try {
			// For example, "abc" gives the default, while "2" parses as 2.0.
			return v == null ? defaultValue : Float.parseFloat(v.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setFloat(String key, float value) {
		setSetting(key, Float.valueOf(value));
	}
}
