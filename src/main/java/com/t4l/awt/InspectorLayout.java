package com.t4l.awt;

import javax.swing.JComponent;

/**
 * Rows of inspector controls. A row is either one component, or a label followed by a control
 * (and optionally an accessory after the control). Alignments are SwingConstants.LEFT, CENTER or
 * RIGHT; a stretched component is widened to fill its space.
 */
public interface InspectorLayout {
	/** One component across the whole row. */
	void addRow(JComponent component, int alignment, boolean stretch);

	/** A label (may be null) and a control. */
	void addRow(JComponent label, JComponent control, boolean stretchControl);

	/** A label (may be null), a control and an accessory after it (may be null). */
	void addRow(JComponent label, JComponent control, boolean stretchControl, JComponent accessory);

	/** A label (may be null) and a row of controls side by side. */
	void addRow(JComponent label, JComponent[] controls);
}
