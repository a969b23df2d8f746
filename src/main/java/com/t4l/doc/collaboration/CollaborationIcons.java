/*
 * Names the icons a shared project can wear, loads them from the resources folder beside this
 * class, and asks the user to pick one in a single-row list inside a confirm dialog.
 */
package com.t4l.doc.collaboration;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.net.URL;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** The icons a shared project can be shown with, by name, and the dialog to choose one. */
public class CollaborationIcons {
	/**
	 * Each name is also the base of a .png resource file.
	 */
	public static final String[] NAMES = {"collaborationIcon1", "collaborationIcon2", "collaborationIcon3", "collaborationIcon4", "collaborationIcon5", "collaborationIcon6"};

	/** The icon of that name, or the first for an unknown name. */
	public static Icon getIcon(String name) {
		URL url = CollaborationIcons.class.getResource("resources/"+name+".png");
		// An unknown name falls back to the first icon.
		if (url == null) url = CollaborationIcons.class.getResource("resources/"+NAMES[0]+".png");
		return new ImageIcon(url);
	}

	/**
	 * Asks which icon to share the project with, offering the previous one first.
	 * @return the chosen icon's name, or null if cancelled.
	 */
	public static String showChooseIconDialog(final Component parent, final String groupName, final String previousIcon) {
		// When called off the event thread, the method reruns itself on it and waits there; the
		// one-slot array carries the answer out of the lambda.
		if (!EventQueue.isDispatchThread()) {
			final String[] chosen = new String[1];
			try {
				EventQueue.invokeAndWait(() -> chosen[0] = showChooseIconDialog(parent, groupName, previousIcon));
			} catch (Exception e) {
				// Interruption and failures inside the dialog reach the caller unchecked.
				throw new RuntimeException(e);
			}
			return chosen[0];
		}
		JList<String> list = new JList<String>(NAMES);
		// Horizontal wrap with one visible row lays the icons out side by side.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(1);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				// The empty string shows no name, so each cell shows only its icon.
				JLabel label = (JLabel)super.getListCellRendererComponent(l, "", index, selected, focus);
				label.setIcon(CollaborationIcons.getIcon((String)value));
				return label;
			}
		});
		// An unknown or null previous icon selects the first.
		list.setSelectedValue(Arrays.asList(NAMES).contains(previousIcon) ? previousIcon : NAMES[0], true);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel(Strings.Get("CollaborationIcons.ChooseIconText", groupName)), BorderLayout.NORTH);
		panel.add(list, BorderLayout.CENTER);
		int r = JOptionPane.showConfirmDialog(parent, panel, Strings.Get("CollaborationIcons.ChooseIconTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the dialog also counts as cancel, giving null.
		return r == JOptionPane.OK_OPTION ? list.getSelectedValue() : null;
	}
}
