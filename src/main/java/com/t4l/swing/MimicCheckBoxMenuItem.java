/*
 * Mirrors an AbstractButton inside a menu: update() copies its text, icon, selection and enabled
 * state, and choosing the item clicks the original and then copies the result back.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;

/** A check box menu item copying another button (text, state, enabled); choosing it clicks the original. */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;
	final AbstractButton original;

	public MimicCheckBoxMenuItem(AbstractButton original) {
		this.original = original;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing the item has already toggled its own check; after the click, update()
				// overwrites that with whatever the original now holds, so the two agree even if
				// the original kept its state.
				MimicCheckBoxMenuItem.this.original.doClick(0);
				update();
			}
		});
		update();
	}

	/** Copies the original's text, icon, state and enabled state again. */
	public void update() {
		setText(original.getText());
		setIcon(original.getIcon());
		setSelected(original.isSelected());
		setEnabled(original.isEnabled());
	}
}
