/*
 * Builds every message and question as a QDialog with a DialogFooter of same-size buttons. All of
 * them go through showDialog, which returns the index of the chosen button. interpretOptions turns
 * an option code into labels, taking OK, Cancel, Yes and No from Swing and Save and Don't Save
 * from Strings. Remembered answers live in a user Preferences node, one int per key, and are
 * checked before anything is shown. Calls made off the event thread run on it through
 * invokeAndWait, so the caller blocks until the user answers.
 */
package com.t4l.swing;

import com.bric.swing.DialogFooter;
import com.bric.swing.QDialog;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Modal message and question dialogs. Questions are asked with an option code (see
 * {@link #interpretOptions(int)}) and answer with the index of the chosen option; closing the
 * dialog answers Cancel if there is one, otherwise -1. A dialog given a key offers "don't ask
 * again"; once ticked, the answer is remembered and the dialog is not shown again.
 */
public class MessageDialog {
	public static final Icon ERROR_ICON = QDialog.getIcon(QDialog.ERROR_MESSAGE);
	public static final Icon INFORMATION_ICON = QDialog.getIcon(QDialog.INFORMATION_MESSAGE);
	public static final Icon WARNING_ICON = QDialog.getIcon(QDialog.WARNING_MESSAGE);
	public static final Icon QUESTION_ICON = QDialog.getIcon(QDialog.QUESTION_MESSAGE);

	/** Option codes: Save (0) / Don't Save (1). */
	public static final int SAVE_DONT_SAVE_OPTIONS = 567;
	/** Option codes: Cancel (0) / No (1) / Yes (2). */
	public static final int CANCEL_NO_YES_OPTIONS = 568;
	/** Option codes: No (0) / Yes (1). */
	public static final int NO_YES_OPTIONS = 569;
	/** Option codes: Cancel (0) / OK (1). */
	public static final int CANCEL_OK_OPTIONS = 570;

	/**
	 * Per-user Preferences, so a ticked "don't ask again" outlasts the program; all keys share
	 * this one node.
	 */
	static final Preferences remembered = Preferences.userNodeForPackage(MessageDialog.class).node("dontAsk");

	/** The button labels of an option code, in answer order. */
	public static String[] interpretOptions(int code) {
		// Labels come from the UIManager, so they follow the look and feel's language.
		String ok = UIManager.getString("OptionPane.okButtonText");
		String cancel = UIManager.getString("OptionPane.cancelButtonText");
		String yes = UIManager.getString("OptionPane.yesButtonText");
		String no = UIManager.getString("OptionPane.noButtonText");
		switch (code) {
		case SAVE_DONT_SAVE_OPTIONS: return new String[] { Strings.Get("MessageDialog.Save"), Strings.Get("MessageDialog.DontSave") };
		case CANCEL_NO_YES_OPTIONS: return new String[] { cancel, no, yes };
		case NO_YES_OPTIONS: return new String[] { no, yes };
		case CANCEL_OK_OPTIONS: return new String[] { cancel, ok };
		// An unknown code throws instead of showing a dialog with no buttons.
		default: throw new IllegalArgumentException("unknown option code " + code);
		}
	}

	public static void showMessageDialog(Component owner, String message, String title) {
		// No key is given, so nothing is remembered, and the only answers are 0 or -1.
		showDialog(owner, title, INFORMATION_ICON, message, null, new String[] { UIManager.getString("OptionPane.okButtonText") }, null, null, null, false);
	}

	public static void showErrorDialog(Component owner, String message) {
		showDialog(owner, Strings.Get("MessageDialog.ErrorTitle"), ERROR_ICON, message, null, new String[] { UIManager.getString("OptionPane.okButtonText") }, null, null, null, false);
	}

	/** A warning the user may ask never to see again (remembered under key). */
	public static void showWarningDialog(Component owner, String message, String key) {
		// The answer is dropped; a remembered answer only keeps the warning from showing.
		showDialog(owner, Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON, message, null, new String[] { UIManager.getString("OptionPane.okButtonText") }, null, null, key, true);
	}

	public static int showWarningDialog(Component owner, String message, int options) {
		return showDialog(owner, Strings.Get("MessageDialog.WarningTitle"), WARNING_ICON, message, null, interpretOptions(options), null, null, null, false);
	}

	public static int showQuestionDialog(Component owner, String message, int options) {
		return showQuestionDialog(owner, message, options, Strings.Get("MessageDialog.QuestionTitle"), null);
	}

	public static int showQuestionDialog(Component owner, String message, int options, String title) {
		return showQuestionDialog(owner, message, options, title, null);
	}

	public static int showQuestionDialog(Component owner, String message, int options, String title, String dontAskKey) {
		// The box is offered only when a key is given, so the overloads without a key never
		// remember.
		return showDialog(owner, title, QUESTION_ICON, message, null, interpretOptions(options), null, null, dontAskKey, dontAskKey != null);
	}

	/**
	 * Shows a modal dialog and returns the index of the chosen option, or -1 if it was closed.
	 * May be called from any thread.
	 *
	 * @param details secondary text under the message, or null.
	 * @param defaultOption the default button's label; null picks the first for Save/Don't Save, else the last.
	 * @param accessory an extra component under the text, or null.
	 * @param dontAskKey if not null and a remembered answer exists, that answer is returned at once.
	 * @param offerDontAsk whether to show the "don't ask again" box (needs a key).
	 */
	public static int showDialog(final Component owner, final String title, final Icon icon, final String message,
			final String details, final String[] options, final String defaultOption, final JComponent accessory,
			final String dontAskKey, final boolean offerDontAsk) {
		if (dontAskKey != null) {
			int r = remembered.getInt(dontAskKey, -1);
			// A stored index that is out of range for the current options is ignored, and the
			// dialog is shown.
			if (r >= 0 && r < options.length)
				return r;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			// An array lets the runnable write the answer back; it stays -1 if invokeAndWait
			// fails.
			final int[] result = { -1 };
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Calls showDialog again on the event thread, which checks the remembered
						// answer again and then builds the dialog.
						result[0] = showDialog(owner, title, icon, message, details, options, defaultOption, accessory, dontAskKey, offerDontAsk);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result[0];
		}
		JButton[] buttons = new JButton[options.length];
		JButton defaultButton = null;
		for (int i = 0; i < options.length; i++) {
			buttons[i] = new JButton(options[i]);
			// The default is matched by label, and with duplicate labels the last match wins.
			if (options[i].equals(defaultOption))
				defaultButton = buttons[i];
		}
		if (defaultButton == null)
			defaultButton = buttons[options.length == 2 && options[1].equals(Strings.Get("MessageDialog.DontSave")) ? 0 : options.length - 1];
		DialogFooter.normalizeButtons(buttons);
		JCheckBox dontAsk = null;
		JComponent left = accessory;
		if (dontAskKey != null && offerDontAsk) {
			dontAsk = new JCheckBox(Strings.Get("MessageDialog.DontAskAgain"));
			dontAsk.setOpaque(false);
			// With both an accessory and the box, the two are stacked in a small panel, accessory
			// on top, both aligned left.
			if (accessory != null) {
				JPanel p = new JPanel(new GridBagLayout());
				p.setOpaque(false);
				GridBagConstraints c = new GridBagConstraints();
				c.gridy = 0;
				c.anchor = GridBagConstraints.WEST;
				p.add(accessory, c);
				c.gridy++;
				p.add(dontAsk, c);
				left = p;
			} else {
				left = dontAsk;
			}
		}
		DialogFooter footer = new DialogFooter(null, buttons, true, defaultButton);
		// The owner's window centres the dialog, but it is passed as the parent only when it is a
		// Frame; otherwise null is passed.
		Window w = owner == null ? null : (owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner));
		Frame frame = w instanceof Frame ? (Frame) w : null;
		QDialog d = new QDialog(frame, title, icon, QDialog.createContentPanel(message, details, left, true), footer, true);
		d.pack();
		d.setLocationRelativeTo(w);
		// The dialog is modal, so this blocks until a button or the close box hides it.
		d.setVisible(true);
		d.dispose();
		int r = -1;
		// The footer reports the last button pressed, and matching by identity turns it back into
		// an index.
		for (int i = 0; i < buttons.length; i++)
			if (footer.getLastSelectedComponent() == buttons[i])
				r = i;
		// Closing the window counts as Cancel when there is a Cancel button.
		for (int i = 0; r < 0 && i < options.length; i++)
			if (options[i].equals(UIManager.getString("OptionPane.cancelButtonText")))
				r = i;
		// A close that was mapped to Cancel is stored like a click on Cancel; -1 is never stored.
		if (dontAsk != null && dontAsk.isSelected() && r >= 0)
			remembered.putInt(dontAskKey, r);
		return r;
	}
}
