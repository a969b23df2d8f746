/*
 * Shows the text of the list cell under the mouse as the tooltip, and no tooltip between cells.
 */
package com.t4l.swing;

import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;

/** A JList whose tooltip is the text of the cell under the mouse. */
public class TooltippedJList<E> extends FixedJList<E> {
	private static final long serialVersionUID = 1L;

	public TooltippedJList() {
		super(new javax.swing.DefaultListModel<E>());
		// A non-null tooltip registers the list with the tooltip manager, so
		// getToolTipText(MouseEvent) is asked at each mouse position.
		setToolTipText("");
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int i = locationToIndex(e.getPoint());
		// locationToIndex gives the nearest cell even past the last one, so the bounds check drops
		// points outside every cell.
		if (i < 0 || !getCellBounds(i, i).contains(e.getPoint()))
			return null;
		Object v = getModel().getElementAt(i);
		if (v instanceof JLabel)
			return ((JLabel) v).getText();
		return v == null ? null : v.toString();
	}
}
