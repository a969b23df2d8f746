/*
 * A form with title, user and password fields. showLocationDialog shows the form in an OK/Cancel
 * dialog and turns the fields into a K12ShareProjectLocation. showDialog takes the current
 * document's saved file, asks for a location, and copies the file's bytes to the location's output
 * stream on its own thread. It then reports the outcome in a dialog on the event thread. The user
 * name is kept in the roaming preferences under USER_KEY; the password is not stored.
 */
package com.t4l.export;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a MyK12 login and a project title, giving a location on the share server.
 */
public class MyK12ShareLocationPane extends JPanel {
	private static final long serialVersionUID = 1L;
	static final String USER_KEY = "MyK12Share.user";

	final JTextField titleField = new JTextField(20);
	final JTextField userField = new JTextField(20);
	final JPasswordField passwordField = new JPasswordField(20);

	public MyK12ShareLocationPane(String title) {
		// Zero rows with two columns lays the label and field pairs out in as many rows as needed,
		// here three.
		super(new GridLayout(0, 2, 5, 5));
		titleField.setText(title);
		// Without roaming preferences the user field starts empty and no name is saved.
		if (PreferenceManager.roaming != null)
			userField.setText(PreferenceManager.roaming.getString(USER_KEY, ""));
		add(new JLabel(Strings.Get("MyK12Share.title")));
		add(titleField);
		add(new JLabel(Strings.Get("MyK12Share.user")));
		add(userField);
		add(new JLabel(Strings.Get("MyK12Share.password")));
		add(passwordField);
	}

	/** Shows the pane; returns the chosen location, or null if cancelled or left incomplete. */
	public static K12ShareProjectLocation showLocationDialog(Component parent, String title, String extension) {
		MyK12ShareLocationPane pane = new MyK12ShareLocationPane(title);
		int choice = JOptionPane.showConfirmDialog(parent, pane, Strings.Get("MyK12Share.dialogTitle"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// The fields are read even after Cancel; trimming makes an all-blank entry count as empty.
		String user = pane.userField.getText().trim(), name = pane.titleField.getText().trim();
		// Cancel, closing the dialog, or an empty user or title all give null; an empty password
		// is let through.
		if (choice != JOptionPane.OK_OPTION || user.length() == 0 || name.length() == 0)
			return null;
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setString(USER_KEY, user);
		// Unlike the user and title, the password is passed untrimmed.
		return new K12ShareProjectLocation(user, new String(pane.passwordField.getPassword()), name, extension);
	}

	/** Uploads the current document's saved file to the share server under a chosen title. */
	public static void showDialog(final ApplicationFrame frame) {
		// Only a file already saved to disk can be shared, and it is sent as it was last saved.
		final File file = frame.getDocumentEditor() == null ? null : frame.getDocumentEditor().getSavedFile();
		if (file == null || !file.exists()) {
			JOptionPane.showMessageDialog(frame, Strings.Get("MyK12Share.saveFirst"));
			return;
		}
		// The title starts as the file name without its suffix, and the suffix becomes the
		// location's extension.
		final K12ShareProjectLocation loc = showLocationDialog(frame, MiscIO.getFileNameWithoutSuffix(file), MiscIO.getSuffix(file));
		if (loc == null)
			return;
		// The copy runs off the event thread so the window stays responsive; nothing waits for the
		// thread.
		new Thread("MyK12 Share") {
			@Override
			public void run() {
				String message;
				// Try-with-resources closes both streams, out before in, even when the copy fails.
				try (InputStream in = new FileInputStream(file); OutputStream out = loc.createOutputStream()) {
					// Copies until the end of the file.
					in.transferTo(out);
					message = Strings.Get("MyK12Share.done", loc.getName());
				} catch (Exception e) {
					e.printStackTrace();
					// The exception's message may be null, which then goes into the text as it is.
					message = Strings.Get("MyK12Share.failed", e.getMessage());
				}
				final String text = message;
				// The message is copied into a final variable for the lambda, and the dialog is
				// shown on the event thread.
				javax.swing.SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, text));
			}
		}.start();
	}
}
