/*
 * Places inspector rows into a three-column GridBagLayout panel, one grid row per call. Every
 * addRow, addLabel, addSeparator and addGap gets its cells' constraints from constraints, which
 * reads the shared row counter, header mode and insets, and then advances row by one. clear
 * empties the panel and resets the counter, so the next row again gets the top border.
 */
package com.t4l.awt;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Lays inspector rows into a panel with a GridBagLayout of three columns: labels (right
 * aligned), controls, and accessories. Rows are separated by the row gap and kept inside the
 * border insets; rows added in header mode run edge to edge.
 */
public class InspectorGridBagLayout implements InspectorLayout {
	/** Makes the components that show section labels. */
	public interface HeaderFactory {
		JComponent createHeader(LocalizedString text);
	}

	protected final JPanel panel;
	/**
	 * Index of the next grid row; only adding rows and clear change it.
	 */
	int row = 0;
	int rowGap = 4;
	Insets borderInsets = new Insets(4, 6, 4, 6);
	boolean headerMode = false;
	HeaderFactory headerFactory;

	public InspectorGridBagLayout(JPanel panel) {
		this.panel = panel;
		// A panel with another layout is switched to GridBagLayout, since every add passes
		// GridBagConstraints.
		if (!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
	}

	public JPanel getPanel() {
		return panel;
	}

	public void setHeaderFactory(HeaderFactory f) {
		headerFactory = f;
	}

	/** While on, rows are added without the side and top insets. */
	public void setIsHeaderMode(boolean b) {
		headerMode = b;
	}

	public int getRowGap() {
		return rowGap;
	}

	public void setRowGap(int gap) {
		rowGap = gap;
	}

	public Insets getBorderInsets() {
		// A copy, so callers cannot change the insets except through setBorderInsets.
		return (Insets) borderInsets.clone();
	}

	public void setBorderInsets(int top, int left, int bottom, int right) {
		borderInsets = new Insets(top, left, bottom, right);
	}

	/** Removes every row. */
	public void clear() {
		panel.removeAll();
		row = 0;
	}

	private GridBagConstraints constraints(int x, int width) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = row;
		c.gridwidth = width;
		// Only the first row gets the top border and later rows get the row gap; only column 0
		// gets the left border, other cells 4 pixels; only cells that reach the third column get
		// the right border. No bottom inset is set here.
		int top = headerMode ? 0 : (row == 0 ? borderInsets.top : rowGap);
		int left = headerMode ? 0 : (x == 0 ? borderInsets.left : 4);
		int right = headerMode ? 0 : (x + width >= 3 ? borderInsets.right : 0);
		c.insets = new Insets(top, left, 0, right);
		return c;
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		GridBagConstraints c = constraints(0, 3);
		c.weightx = 1;
		c.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		c.anchor = alignment == SwingConstants.LEFT ? GridBagConstraints.WEST
				: alignment == SwingConstants.RIGHT ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
		panel.add(component, c);
		row++;
	}

	public void addRow(JComponent label, JComponent control, boolean stretchControl) {
		addRow(label, control, stretchControl, null);
	}

	public void addRow(JComponent label, JComponent control, boolean stretchControl, JComponent accessory) {
		int x = 0;
		if (label != null) {
			GridBagConstraints c = constraints(0, 1);
			c.anchor = GridBagConstraints.EAST;
			panel.add(label, c);
			x = 1;
		}
		if (control != null) {
			// The control spans to the last column, or stops before column 2 when there is an
			// accessory: 2 or 1 wide after a label, 3 or 2 without one. So a label and control get
			// insets (gap, left, 0, 0) and (gap, 4, 0, right).
			GridBagConstraints c = constraints(x, accessory == null ? 3 - x : 2 - x);
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = stretchControl ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			panel.add(control, c);
		}
		if (accessory != null) {
			GridBagConstraints c = constraints(2, 1);
			c.anchor = GridBagConstraints.WEST;
			panel.add(accessory, c);
		}
		// The row advances even when every component was null, leaving an empty row.
		row++;
	}

	public void addRow(JComponent label, JComponent[] controls) {
		addRow(label, bundle(controls), false, null);
	}

	/** A full-width label for a section; made by the header factory when there is one. */
	public JComponent addLabel(LocalizedString text) {
		JComponent label;
		if (headerFactory != null) {
			label = headerFactory.createHeader(text);
		} else {
			LocalizedLabel l = new LocalizedLabel(text);
			l.setFont(l.getFont().deriveFont(Font.BOLD));
			label = l;
		}
		addRow(label, SwingConstants.LEFT, true);
		return label;
	}

	public JSeparator addSeparator() {
		JSeparator s = new JSeparator();
		addRow(s, SwingConstants.CENTER, true);
		return s;
	}

	/** A filler taking all remaining height, so rows above it stay at the top. */
	public void addGap() {
		GridBagConstraints c = constraints(0, 3);
		// Weight 1 gives this row all the extra height.
		c.weighty = 1;
		c.weightx = 1;
		// These insets replace the computed ones, so the gap carries the bottom border and no row
		// gap.
		c.insets = new Insets(0, 0, borderInsets.bottom, 0);
		panel.add(Box.createVerticalStrut(0), c);
		row++;
	}

	/** The components side by side in one transparent panel. */
	public static JPanel bundle(JComponent... components) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < components.length; i++) {
			Component comp = components[i];
			c.gridx = i;
			c.insets = new Insets(0, i == 0 ? 0 : 4, 0, 0);
			// A null leaves its column empty, but the next component still gets the 4 pixel gap.
			if (comp != null)
				p.add(comp, c);
		}
		return p;
	}
}
