/*
 * Builds a modal settings dialog. Each Preference page goes into a CardLayout panel under its
 * index as a string key, and a single-selection list of page titles switches between the cards. OK
 * calls save on every page in list order and then disposes; Cancel only disposes, so unsaved edits
 * on the pages are dropped. Neither the constructor nor showDialog calls load, so a caller fills
 * the pages by calling load before showing the dialog. Because the dialog is modal, showDialog
 * blocks until it closes.
 */
package com.t4l.prefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.t4l.i18n.LocalizedButton;

/**
 * A modal dialog with one page per Preference, listed on the left. OK saves every page; Cancel
 * leaves the settings as they were.
 */
public class PreferenceDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final List<Preference> pages;
	private final JList<String> list;
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);

	public PreferenceDialog(Frame owner, Collection<? extends Preference> pages) {
		super(owner, true);
		// The collection is copied into a list whose index is both the card name and the list row.
		this.pages = new ArrayList<Preference>(pages);
		String[] titles = new String[this.pages.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = this.pages.get(i).getTitle();
			// Card names are "0", "1", …, the same numbers the list reports from getSelectedIndex.
			cardPanel.add(this.pages.get(i), Integer.toString(i));
		}
		list = new JList<String>(titles);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A cleared selection gives index -1; Math.max turns that into card "0", so an existing
		// card name is always asked for.
		list.addListSelectionListener(e -> cards.show(cardPanel, Integer.toString(Math.max(0, list.getSelectedIndex()))));
		// Selecting row 0 fires the listener above, so the first page shows at start. With no
		// pages there is no row 0, so this is skipped.
		if (titles.length > 0) list.setSelectedIndex(0);

		JButton ok = new LocalizedButton("Preferences.OK");
		JButton cancel = new LocalizedButton("Preferences.Cancel");
		ok.setName("ok");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
				dispose();
			}
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		// Enter activates OK, so pressing it saves every page.
		getRootPane().setDefaultButton(ok);

		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));
		getContentPane().add(scroll, BorderLayout.WEST);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Shows the stored settings on every page. */
	public void load() {
		for (Preference p : pages) p.load();
	}

	/** Stores every page's settings. */
	public void save() {
		for (Preference p : pages) p.save();
	}

	/** Shows the dialog and returns when the user closes it. */
	public void showDialog(Component parent, String title) {
		setTitle(title);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
