/*
 * Places controls one after another in a GridBagLayout, using a running index as the column
 * (horizontal) or the row (vertical). The gaps become insets along the main axis, with a fixed
 * 2-pixel margin across it.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** A row (or column) of controls, each with its own gaps, some stretched to share the extra room. */
public abstract class AbstractT4LToolbar extends JPanel {
	private static final long serialVersionUID = 1L;
	final boolean horizontal;
	/**
	 * The next free cell; it goes up after every add, so controls keep the order they were added
	 * in.
	 */
	int index = 0;

	public AbstractT4LToolbar(boolean horizontal) {
		super(new GridBagLayout());
		this.horizontal = horizontal;
	}

	/** Adds a control with gaps before and after it. */
	public void add(JComponent c, int gapBefore, int gapAfter, boolean stretch) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = horizontal ? index : 0;
		gbc.gridy = horizontal ? 0 : index;
		gbc.insets = horizontal ? new Insets(2, gapBefore, 2, gapAfter) : new Insets(gapBefore, 2, gapAfter, 2);
		gbc.fill = stretch ? (horizontal ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL) : GridBagConstraints.NONE;
		// Only stretched controls get weight, so they split the extra room; with none stretched,
		// the row sits centred.
		gbc.weightx = horizontal && stretch ? 1 : 0;
		gbc.weighty = !horizontal && stretch ? 1 : 0;
		add(c, gbc);
		index++;
	}
}
