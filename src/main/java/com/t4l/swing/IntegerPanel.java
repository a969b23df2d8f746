/*
 * Wraps a JSpinner with a whole-number model and a text field sized to a given number of columns,
 * passing its value and change events straight through.
 */
package com.t4l.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/** A field for a whole number within a range. */
public class IntegerPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	final JSpinner spinner;

	public IntegerPanel(int min, int max, int value, int columns) {
		super(new BorderLayout());
		setOpaque(false);
		// SpinnerNumberModel throws IllegalArgumentException unless min <= value <= max.
		spinner = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(columns);
		add(spinner, BorderLayout.CENTER);
	}

	public int getInt() {
		return ((Number) spinner.getValue()).intValue();
	}

	public void setInt(int i) {
		spinner.setValue(Integer.valueOf(i));
	}

	/** Listeners hear each change of the number. */
	public void addChangeListener(ChangeListener l) {
		spinner.addChangeListener(l);
	}
}
