/*
 * A non-modal dialog that imitates modality. While blocking is on and the dialog is visible, a
 * transparent panel replaces the owner frame's glass pane, consuming mouse, motion and key events
 * and showing a wait cursor. Both setBlocking and setVisible end in updateBlocker, which installs
 * or removes the blocker as the combined state changes and restores the glass pane that was there
 * before.
 */
package com.t4l.doc.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog that is not modal (showing it does not block the caller) but, while blocking is on
 * and it is visible, covers its owner with a glass pane that swallows mouse and key input.
 */
public class FakeModalDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private boolean blocking = false;
	private Component oldGlassPane;
	private final JPanel blocker = new JPanel();

	public FakeModalDialog(JFrame owner) {
		super(owner, false);
		blocker.setOpaque(false);
		// The listeners are empty on purpose: registering them makes the blocker the target of
		// mouse events, so input does not reach the frame beneath.
		blocker.addMouseListener(new MouseAdapter() {});
		blocker.addMouseMotionListener(new MouseAdapter() {});
		blocker.addKeyListener(new KeyAdapter() {});
		blocker.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/** Whether the owner is blocked while this dialog shows. */
	public void setBlocking(boolean b) {
		if (blocking == b)
			return;
		blocking = b;
		updateBlocker();
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		updateBlocker();
	}

	private void updateBlocker() {
		// Only a JFrame owner has a glass pane to swap; any other owner is never blocked.
		if (!(getOwner() instanceof JFrame))
			return;
		JFrame owner = (JFrame) getOwner();
		boolean block = blocking && isVisible();
		// Comparing with the current glass pane makes repeated calls harmless and records the old
		// pane only once.
		if (block && owner.getGlassPane() != blocker) {
			oldGlassPane = owner.getGlassPane();
			owner.setGlassPane(blocker);
			blocker.setVisible(true);
			blocker.requestFocusInWindow();
		} else if (!block && owner.getGlassPane() == blocker) {
			blocker.setVisible(false);
			// With no earlier pane, a fresh empty panel stands in; an earlier JComponent pane is
			// put back hidden.
			owner.setGlassPane(oldGlassPane == null ? new JPanel() : oldGlassPane);
			if (oldGlassPane instanceof JComponent)
				((JComponent) oldGlassPane).setVisible(false);
		}
	}
}
