/*
 * Implements InspectorLayout without placing anything: each addRow only tags the components with a
 * client property saying whether they were added stretched. An editor's rows can be run through
 * this layout, and isStretched then tells how each component was added.
 */
package com.t4l.doc.swing;

import com.t4l.awt.InspectorLayout;

import javax.swing.JComponent;

/**
 * An InspectorLayout that shows nothing: it only notes on each component whether it was added
 * stretched, so {@link #isStretched(JComponent)} can be asked afterwards.
 */
public class RecordingLayout implements InspectorLayout {
	static final String STRETCHED = "RecordingLayout.stretched";

	/** Whether the component was last added to a RecordingLayout stretched. */
	public static boolean isStretched(JComponent c) {
		// Comparing with Boolean.TRUE makes a component that was never added read as not
		// stretched.
		return Boolean.TRUE.equals(c.getClientProperty(STRETCHED));
	}

	private static void record(JComponent c, boolean stretched) {
		// Null components, such as gaps in a row, are skipped.
		if (c != null)
			c.putClientProperty(STRETCHED, Boolean.valueOf(stretched));
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		record(component, stretch);
	}

	public void addRow(JComponent label, JComponent control, boolean stretchControl) {
		record(label, false);
		record(control, stretchControl);
	}

	public void addRow(JComponent label, JComponent control, boolean stretchControl, JComponent accessory) {
		addRow(label, control, stretchControl);
		// The accessory is always recorded as not stretched.
		record(accessory, false);
	}

	public void addRow(JComponent label, JComponent[] controls) {
		record(label, false);
		for (JComponent c : controls)
			record(c, false);
	}
}
