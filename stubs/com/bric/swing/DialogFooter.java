/*
 * A small replacement for outside code (com.bric.swing.DialogFooter), written from its callers:
 * the row of buttons along the bottom of a dialog.
 */
package com.bric.swing;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A dialog footer: optional controls on the left, dismissing buttons on the right. */
public class DialogFooter extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Button ids and footer types. */
	public static final int OK_OPTION = 0, CANCEL_OPTION = 1, OK_CANCEL_OPTION = 2;
	/** What the escape key does: nothing, press the cancel button, or press the default button. */
	public static final int ESCAPE_KEY_DOES_NOTHING = 0, ESCAPE_KEY_TRIGGERS_CANCEL = 1,
			ESCAPE_KEY_TRIGGERS_DEFAULT = 2;

	final JComponent[] dismissControls;
	final JComponent defaultComponent;
	final boolean autoClose;
	JComponent lastSelected;
	JButton okButton, cancelButton;
	int escapeKeyBehavior = ESCAPE_KEY_DOES_NOTHING;

	ActionListener dismissListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			lastSelected = (JComponent) e.getSource();
			if (autoClose) {
				Window w = SwingUtilities.getWindowAncestor(DialogFooter.this);
				if (w != null)
					w.setVisible(false);
			}
		}
	};

	/**
	 * @param leftControls controls shown on the left (may be null).
	 * @param dismissControls buttons on the right; pressing one records it and, if autoClose, hides the window.
	 * @param defaultComponent the button made the root pane's default button.
	 */
	public DialogFooter(JComponent[] leftControls, JComponent[] dismissControls, boolean autoClose,
			JComponent defaultComponent) {
		super(new GridBagLayout());
		this.dismissControls = dismissControls == null ? new JComponent[0] : dismissControls;
		this.autoClose = autoClose;
		this.defaultComponent = defaultComponent;
		setOpaque(false);
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		left.setOpaque(false);
		right.setOpaque(false);
		if (leftControls != null)
			for (JComponent c : leftControls)
				left.add(c);
		for (JComponent c : this.dismissControls) {
			right.add(c);
			if (c instanceof AbstractButton)
				((AbstractButton) c).addActionListener(dismissListener);
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(8, 5, 5, 5);
		c.anchor = GridBagConstraints.WEST;
		add(left, c);
		c.gridx++;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		add(right, c);
	}

	/** Creates a footer of standard buttons (OK_OPTION or OK_CANCEL_OPTION) that closes its window. */
	public static DialogFooter createDialogFooter(int options, int escapeKeyBehavior) {
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = options == OK_CANCEL_OPTION ? new JButton(UIManager.getString("OptionPane.cancelButtonText")) : null;
		JButton[] buttons = cancel == null ? new JButton[] { ok } : new JButton[] { ok, cancel };
		normalizeButtons(buttons);
		DialogFooter footer = new DialogFooter(null, buttons, true, ok);
		footer.okButton = ok;
		footer.cancelButton = cancel;
		footer.escapeKeyBehavior = escapeKeyBehavior;
		return footer;
	}

	/** Returns the standard button for OK_OPTION or CANCEL_OPTION, or null. */
	public JButton getButton(int id) {
		if (id == OK_OPTION)
			return okButton;
		if (id == CANCEL_OPTION)
			return cancelButton;
		return null;
	}

	/** The dismissing control pressed last, or null if none was. */
	public JComponent getLastSelectedComponent() {
		return lastSelected;
	}

	/** Gives the buttons a common preferred size: the largest of them. */
	public static void normalizeButtons(JButton[] buttons) {
		int w = 0, h = 0;
		for (JButton b : buttons) {
			b.setPreferredSize(null);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (JButton b : buttons)
			b.setPreferredSize(new Dimension(w, h));
	}

	/** Installs the default button and the escape key on the root pane once this is in a window. */
	@Override
	public void addNotify() {
		super.addNotify();
		lastSelected = null;
		JRootPane root = getRootPane();
		if (root == null)
			return;
		if (defaultComponent instanceof JButton)
			root.setDefaultButton((JButton) defaultComponent);
		final AbstractButton target = escapeKeyBehavior == ESCAPE_KEY_TRIGGERS_CANCEL ? cancelButton
				: escapeKeyBehavior == ESCAPE_KEY_TRIGGERS_DEFAULT && defaultComponent instanceof AbstractButton
						? (AbstractButton) defaultComponent : null;
		if (target != null) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "footerEscape");
			root.getActionMap().put("footerEscape", new AbstractAction() {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					target.doClick();
				}
			});
		}
	}
}
