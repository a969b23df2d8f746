/*
 * Keeps a shared selected flag in the action's SELECTED_KEY value and copies it to every
 * registered button each time the action fires. The subclass's work runs between pre and post
 * hooks.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * An action shared by several toggle buttons (check boxes, menu items...) that keeps them all
 * selected or all unselected. Subclasses do the work in {@link #doActionPerformed}.
 */
public abstract class SynchronizedSelectionAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final Vector<AbstractButton> buttons = new Vector<AbstractButton>();

	public SynchronizedSelectionAction(String name, AbstractButton button) {
		super(name);
		// The first button's state sets the initial shared flag.
		putValue(SELECTED_KEY, Boolean.valueOf(button.isSelected()));
		addSynchronizedComponent(button);
	}

	/** Adds a button that follows (and sets) the shared selected state. */
	public void addSynchronizedComponent(AbstractButton b) {
		// A button already listed is not added twice, but it is always set to the current shared
		// state.
		if (!buttons.contains(b))
			buttons.add(b);
		b.setSelected(isSelected());
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void actionPerformed(ActionEvent e) {
		if (!shouldPerform(e))
			return;
		doPreActionPerformed(e);
		try {
			// A button source has already toggled itself, so its new state wins; any other source
			// flips the stored flag.
			boolean selected = e.getSource() instanceof AbstractButton ? ((AbstractButton) e.getSource()).isSelected() : !isSelected();
			putValue(SELECTED_KEY, Boolean.valueOf(selected));
			for (AbstractButton b : buttons)
				b.setSelected(selected);
			doActionPerformed(e);
		} finally {
			doPostActionPerformed(e);
		}
	}

	/** Whether this event should be acted on. */
	protected boolean shouldPerform(ActionEvent e) {
		return true;
	}

	protected void doPreActionPerformed(ActionEvent e) {
	}

	protected abstract void doActionPerformed(ActionEvent e);

	protected void doPostActionPerformed(ActionEvent e) {
	}
}
