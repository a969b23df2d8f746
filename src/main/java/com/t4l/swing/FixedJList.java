/*
 * A HORIZONTAL_WRAP list always takes the viewport's width, so its wrapping follows the scroll
 * pane as the pane resizes; other orientations keep JList's own rule.
 */
package com.t4l.swing;

import javax.swing.JList;
import javax.swing.ListModel;

/** A JList whose wrapped rows follow the width of the scroll pane it is in. */
public class FixedJList<E> extends JList<E> {
	private static final long serialVersionUID = 1L;

	public FixedJList(ListModel<E> model) {
		super(model);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return getLayoutOrientation() == HORIZONTAL_WRAP || super.getScrollableTracksViewportWidth();
	}
}
