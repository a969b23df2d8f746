/*
 * Routes a fill change to the right targets. When anything fillable is selected, only the fillable
 * selection changes. When nothing is, the change goes to a recorded fill for the current canvas
 * panel and to the lead fillable. Subclasses read the shown fill through getPaint and isFillActive
 * and write it through setPaint. setPaint sends nodes that sit in a document through
 * ChangeValuesAction and sets detached fillables directly. The recorded fills live in one static
 * map shared by every instance and keyed by panel.
 */
package com.t4l.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.ChangeValuesAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An editor of the fill of the selected objects. Each canvas panel also records a fill, the
 * one new shapes get: it is shown and changed while nothing fillable is selected.
 */
public abstract class FillableEditor extends Editor {
	/**
	 * Weak keys let a panel's recorded fill be dropped once nothing else refers to that panel.
	 */
	private static final Map<Object, RecordedPaint> recorded = new WeakHashMap<Object, RecordedPaint>();
	/**
	 * Static and final, so this key is never collected: the fill recorded for the "no panel" case
	 * lasts as long as the class.
	 */
	private static final Object NO_PANEL = new Object();

	public FillableEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}

	/** The fill recorded for a canvas panel (black and on, at first). */
	public static synchronized HasOptionalFill getRecordedPaint(VisualCanvasPanel vcp) {
		// Every caller without a panel shares the one entry under NO_PANEL; synchronized because
		// the map is static and shared.
		Object key = vcp == null ? NO_PANEL : vcp;
		RecordedPaint p = recorded.get(key);
		// Created on first request, so each panel starts from RecordedPaint's defaults.
		if (p == null) {
			p = new RecordedPaint();
			recorded.put(key, p);
		}
		return p;
	}

	public HasOptionalFill getRecordedPaintContainer() {
		return getRecordedPaint(getVisualCanvasPanel());
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof Fillable;
	}

	/** The selected objects whose fill this editor changes. */
	public DocumentNode[] getFillableSelection() {
		ArrayList<DocumentNode> list = new ArrayList<DocumentNode>();
		// The instanceof test guards the Fillable casts made later, even if a subclass widens
		// acceptsObject.
		for (DocumentNode n : getSelection())
			if (n instanceof Fillable && acceptsObject(n))
				list.add(n);
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The fillable the controls show: the first fillable selected, else the recorded fill. */
	public Fillable getLeadFillable() {
		// The result is never null: the leading selection wins if it qualifies, then the first
		// qualifying node in selection order, then the recorded fill.
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof Fillable && acceptsObject(lead))
			return (Fillable) lead;
		DocumentNode[] s = getFillableSelection();
		if (s.length > 0)
			return (Fillable) s[0];
		return getRecordedPaintContainer();
	}

	public Paint getPaint() {
		Paint p = getLeadFillable().getFill();
		// A null fill is shown as black, so the controls always have a paint to display.
		return p == null ? Color.black : p;
	}

	public boolean isFillActive() {
		Fillable f = getLeadFillable();
		// Fillables without the optional-fill interface always count as filled.
		return !(f instanceof HasOptionalFill) || ((HasOptionalFill) f).isFillActive();
	}

	/**
	 * Fills the fillable selection; with none, the lead fillable (such as a shape being drawn)
	 * and the recorded fill. Then repaints.
	 */
	public void setPaint(Paint p, boolean active) {
		DocumentNode[] s = getFillableSelection();
		ArrayList<Fillable> targets = new ArrayList<Fillable>();
		for (DocumentNode n : s)
			targets.add((Fillable) n);
		// With nothing fillable selected, both the recorded fill and the lead fillable change. The
		// contains check stops the recorded fill being filled twice when it is itself the lead,
		// which is what getLeadFillable returns when nothing qualifies.
		if (s.length == 0) {
			targets.add(getRecordedPaintContainer());
			if (!targets.contains(getLeadFillable()))
				targets.add(getLeadFillable());
		}
		ArrayList<DocumentNode> nodes = new ArrayList<DocumentNode>();
		for (Fillable f : targets) {
			// Nodes with a parent go through ChangeValuesAction below. The recorded fill and
			// unattached shapes are set at once, outside the action manager.
			if (f instanceof DocumentNode && ((DocumentNode) f).getParent() != null)
				nodes.add((DocumentNode) f);
			else
				fill(f, p, active);
		}
		// Attached nodes are filled only inside the lambda handed to ChangeValuesAction.change,
		// along with the current selection.
		ChangeValuesAction.change(appFrame.getActionManager(), nodes.toArray(new DocumentNode[nodes.size()]), getSelection(), () -> {
			for (DocumentNode n : nodes)
				fill((Fillable) n, p, active);
		});
		if (getVisualCanvasPanel() != null)
			getVisualCanvasPanel().repaint();
	}

	private static void fill(Fillable f, Paint p, boolean active) {
		// Plain Fillables only get the paint; optional-fill ones also get the active flag.
		f.setFill(p);
		if (f instanceof HasOptionalFill)
			((HasOptionalFill) f).setFillActive(active);
	}

	/**
	 * A fill value held outside any document; it starts black and active.
	 */
	static class RecordedPaint implements HasOptionalFill {
		Paint fill = Color.black;
		boolean active = true;

		public Paint getFill() {
			return fill;
		}

		public void setFill(Paint p) {
			fill = p;
		}

		public boolean isFillActive() {
			return active;
		}

		public void setFillActive(boolean b) {
			active = b;
		}
	}
}
