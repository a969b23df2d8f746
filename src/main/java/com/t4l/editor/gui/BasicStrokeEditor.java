/*
 * Edits the outline of selected nodes that implement HasStroke. updateComponents fills the
 * controls from the first target, and every control event calls apply. apply builds one stroke
 * from the controls and writes the on/off flag, the color and that stroke to every target. Nodes
 * that sit in a tree are changed through ChangeValuesAction with the frame's action manager, and
 * nodes without a parent are changed directly. The adjusting counter stops the listeners from
 * applying while updateComponents is setting the controls itself.
 */
package com.t4l.editor.gui;

import com.t4l.awt.HasStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.action.ChangeValuesAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The outline of the selected objects: on or off, its width, color and (optionally) dashes.
 * The controls show the leading selection and changes go to every selected outline.
 */
public class BasicStrokeEditor extends Editor {
	protected LocalizedCheckBox strokeBox = new LocalizedCheckBox("BasicStrokeEditor.Stroke");
	protected ColorWell colorWell = new ColorWell(Color.black);
	protected LocalizedLabel widthLabel = new LocalizedLabel("BasicStrokeEditor.Width");
	protected LocalizedSpinner widthSpinner = new LocalizedSpinner(new SpinnerNumberModel(2.0, 0.5, 50.0, 0.5), "BasicStrokeEditor.WidthTip");
	protected LocalizedCheckBox dashBox = new LocalizedCheckBox("BasicStrokeEditor.Dashed");
	/**
	 * Decides both whether dashBox is laid out and whether createStroke can make a dashed stroke;
	 * when false, a selected dashBox is ignored.
	 */
	protected final boolean allowDashes;
	/**
	 * Above zero only while updateComponents writes to the controls; apply returns at once then,
	 * so filling the controls never writes back into the selection.
	 */
	private int adjusting = 0;

	/** @param allowDashes whether the dashed option is offered. */
	public BasicStrokeEditor(ApplicationFrame appFrame, boolean allowDashes) {
		super(appFrame);
		this.allowDashes = allowDashes;
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		};
		strokeBox.addActionListener(l);
		colorWell.addActionListener(l);
		dashBox.addActionListener(l);
		// The spinner fires change events, not action events, so it needs its own listener; it
		// still applies the whole control state.
		widthSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				apply();
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasStroke;
	}

	public JComponent[][] getComponents() {
		if (allowDashes)
			return new JComponent[][] { { strokeBox, colorWell }, { widthLabel, widthSpinner }, { dashBox } };
		return new JComponent[][] { { strokeBox, colorWell }, { widthLabel, widthSpinner } };
	}

	/** The outlines changed: the leading selection's, and every selected one's. */
	protected Set<HasStroke> getTargets() {
		// The insertion order puts the leading selection first, which is the entry
		// updateComponents reads as lead; when the loop meets it again, the set drops the
		// duplicate.
		Set<HasStroke> set = new LinkedHashSet<HasStroke>();
		if (getLeadingSelection() instanceof HasStroke)
			set.add((HasStroke) getLeadingSelection());
		for (DocumentNode n : getSelection())
			if (n instanceof HasStroke && acceptsObject(n))
				set.add((HasStroke) n);
		return set;
	}

	public void updateComponents() {
		adjusting++;
		try {
			Set<HasStroke> targets = getTargets();
			boolean any = !targets.isEmpty();
			// All laid-out controls are enabled or disabled together; when allowDashes is false,
			// dashBox is not in getComponents and is left as it was.
			for (JComponent[] row : getComponents())
				for (JComponent c : row)
					c.setEnabled(any);
			if (!any)
				return;
			HasStroke lead = targets.iterator().next();
			strokeBox.setSelected(lead.isStrokeActive());
			Paint p = lead.getStrokePaint();
			if (p instanceof Color)
				colorWell.setColor((Color) p);
			Stroke s = lead.getStroke();
			if (s instanceof BasicStroke) {
				// Clamped to the spinner's 0.5 to 50 range, so a node width of 0.1 shows as 0.5
				// and 80 shows as 50.
				widthSpinner.setValue(Double.valueOf(Math.max(0.5, Math.min(50, ((BasicStroke) s).getLineWidth()))));
				// Only whether a dash array exists is shown, not its pattern.
				dashBox.setSelected(((BasicStroke) s).getDashArray() != null);
			}
			// Once the lead's values are in, the other controls follow the stroke box, so a lead
			// with its outline off shows them greyed.
			boolean on = strokeBox.isSelected();
			colorWell.setEnabled(on);
			widthSpinner.setEnabled(on);
			dashBox.setEnabled(on);
		} finally {
			adjusting--;
		}
	}

	/** The stroke the controls describe. */
	protected Stroke createStroke() {
		float w = ((Number) widthSpinner.getValue()).floatValue();
		if (allowDashes && dashBox.isSelected())
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] { w * 2, w * 2 }, 0);
		return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	/** Gives every target the outline the controls describe. */
	protected void apply() {
		if (adjusting > 0)
			return;
		final Stroke stroke = createStroke();
		final java.util.List<DocumentNode> nodes = new java.util.ArrayList<DocumentNode>();
		// Targets in a tree are collected for the change action; a target with no parent, or one
		// that is not a DocumentNode, is stroked at once.
		for (HasStroke h : getTargets()) {
			if (h instanceof DocumentNode && ((DocumentNode) h).getParent() != null)
				nodes.add((DocumentNode) h);
			else
				stroke(h, stroke);
		}
		// The lambda is what strokes the collected nodes, so those nodes change only when
		// ChangeValuesAction.change runs it.
		ChangeValuesAction.change(appFrame.getActionManager(), nodes.toArray(new DocumentNode[nodes.size()]), getSelection(), () -> {
			for (DocumentNode n : nodes)
				stroke((HasStroke) n, stroke);
		});
		if (getVisualCanvasPanel() != null)
			getVisualCanvasPanel().repaint();
		// Re-reads the controls from the targets just changed; the adjusting guard keeps this from
		// calling apply again.
		updateComponents();
	}

	private void stroke(HasStroke h, Stroke stroke) {
		// All three values are written every time, so a width change also sets every target's flag
		// and color to what the controls show.
		h.setStrokeActive(strokeBox.isSelected());
		h.setStrokePaint(colorWell.getColor());
		h.setStroke(stroke);
	}

	/** Adds an "Outline" item that turns the outline on and off. */
	public void updateObjectMenu(JMenu menu) {
		if (getTargets().isEmpty())
			return;
		// The item starts checked or not from strokeBox, which updateComponents set from the lead
		// target.
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(Strings.Get("BasicStrokeEditor.Stroke"), strokeBox.isSelected());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// strokeBox must be set before apply, because stroke reads it; setSelected fires
				// no action event, so apply is called here directly.
				strokeBox.setSelected(item.isSelected());
				apply();
			}
		});
		menu.add(item);
	}
}
