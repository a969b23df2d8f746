/*
 * Gives a settings page a two-column grid and helpers that each add one control in a new row and
 * record a Binding for it. load and save run every binding against PreferenceManager.roaming in
 * the order the controls were added, so a subclass only has to add its controls; load fills them
 * from the store and save writes them back.
 */
package com.t4l.prefs;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

/**
 * One page of the preferences dialog. A page lays out controls bound to settings of
 * PreferenceManager.roaming: load() shows the stored values, save() stores the shown ones.
 */
public abstract class Preference extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Moves one setting between the store and a control. */
	protected interface Binding {
		void load(PreferenceManager prefs);

		void save(PreferenceManager prefs);
	}

	private final LocalizedString title;
	private final List<Binding> bindings = new ArrayList<Binding>();
	/**
	 * The next free grid row; each addRow or addFiller takes one.
	 */
	private int rows = 0;

	protected Preference(String titleKey) {
		super(new GridBagLayout());
		title = new LocalizedString.Basic(titleKey);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	}

	/** The page's name in the current language. */
	public String getTitle() {
		return title.getLocalizedText();
	}

	public void load() {
		for (Binding b : bindings) b.load(PreferenceManager.roaming);
	}

	public void save() {
		for (Binding b : bindings) b.save(PreferenceManager.roaming);
	}

	protected void bind(Binding b) {
		bindings.add(b);
	}

	/** Adds a row: a label (when labelKey is not null) and a control. */
	protected <T extends JComponent> T addRow(String labelKey, T control) {
		// The same constraints object is changed after the label is added; GridBagLayout keeps its
		// own copy at add time, so the label's position is not affected.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows++;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		// The label takes column 0 of the new row.
		if (labelKey != null) add(new LocalizedLabel(labelKey), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// With no label, the control starts in column 0 and spans both columns, as check boxes and
		// buttons do.
		if (labelKey == null) {
			c.gridx = 0;
			c.gridwidth = 2;
		}
		add(control, c);
		return control;
	}

	/** Fills the space below the rows so they stay at the top. */
	protected void addFiller() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows++;
		// Only the filler has vertical weight, so it absorbs extra height and the rows stay packed
		// at the top.
		c.weighty = 1;
		add(new JPanel(), c);
	}

	protected JCheckBox addCheckBox(String textKey, final String prefKey, final boolean def) {
		// A check box carries its own text, so it takes a full-width row without a label.
		final JCheckBox box = addRow(null, new LocalizedCheckBox(textKey));
		bind(new Binding() {
			public void load(PreferenceManager p) {
				box.setSelected(p.getBoolean(prefKey, def));
			}

			public void save(PreferenceManager p) {
				p.setBoolean(prefKey, box.isSelected());
			}
		});
		return box;
	}

	protected JSpinner addSpinner(String labelKey, final String prefKey, final int def, int min, int max) {
		// SpinnerNumberModel requires min <= def <= max and throws IllegalArgumentException
		// otherwise.
		final JSpinner spinner = addRow(labelKey, new JSpinner(new SpinnerNumberModel(def, min, max, 1)));
		bind(new Binding() {
			public void load(PreferenceManager p) {
				spinner.setValue(p.getInt(prefKey, def));
			}

			public void save(PreferenceManager p) {
				p.setInt(prefKey, ((Number) spinner.getValue()).intValue());
			}
		});
		return spinner;
	}

	/** A text field; an empty field removes the setting. */
	protected JTextField addTextField(String labelKey, final String prefKey, final String def) {
		final JTextField field = addRow(labelKey, new JTextField(20));
		bind(new Binding() {
			public void load(PreferenceManager p) {
				field.setText(p.getString(prefKey, def));
			}

			public void save(PreferenceManager p) {
				// Text is trimmed first, so a field holding only spaces also counts as empty.
				String s = field.getText().trim();
				p.setString(prefKey, s.length() == 0 ? null : s);
			}
		});
		return field;
	}

	/** A text field holding a folder, with a button that chooses one. */
	protected JTextField addFolderField(String labelKey, String prefKey) {
		final JTextField field = addTextField(labelKey, prefKey, "");
		// The button sits on its own full-width row below the field.
		JButton choose = addRow(null, new LocalizedButton("Preferences.ChooseFolder"));
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens at the folder typed in the field; a choice only changes the
				// field, and it is stored on save.
				JFileChooser chooser = new JFileChooser(field.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(Preference.this) == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					field.setText(f.getAbsolutePath());
				}
			}
		});
		return field;
	}

	/** A list of choices, stored by value and shown by the text of the label keys (or the values themselves when labels is values). */
	protected LocalizedComboBox addChoice(String labelKey, final String prefKey, final String def, final String[] values, Object[] labels) {
		final LocalizedComboBox combo = addRow(labelKey, new LocalizedComboBox());
		// The test is identity, not equality: only passing the values array itself as labels shows
		// the raw values; otherwise each label is taken as a String key to localize. labels and
		// values must be parallel, since row i stores values[i].
		for (Object o : labels) combo.addItem(labels == values ? o : new LocalizedString.Basic((String) o));
		bind(new Binding() {
			public void load(PreferenceManager p) {
				String v = p.getString(prefKey, def);
				for (int i = 0; i < values.length; i++) {
					// A stored value that is not among the values leaves the selection unchanged.
					if (values[i].equals(v)) combo.setSelectedIndex(i);
				}
			}

			public void save(PreferenceManager p) {
				int i = combo.getSelectedIndex();
				// With nothing selected, nothing is stored.
				if (i >= 0) p.setString(prefKey, values[i]);
			}
		});
		return combo;
	}

	/** A button showing a colour, which opens a colour chooser. */
	protected JButton addColor(final String labelKey, final String prefKey, final Color def) {
		// The button's background holds the control's value: the chooser sets it and save stores
		// it.
		final JButton button = addRow(labelKey, new JButton("    "));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser's title is the localized label text and it starts at the current
				// colour; cancelling returns null and keeps that colour.
				Color c = JColorChooser.showDialog(button, Strings.Get(labelKey), button.getBackground());
				if (c != null) button.setBackground(c);
			}
		});
		bind(new Binding() {
			public void load(PreferenceManager p) {
				button.setBackground(p.getColor(prefKey, def));
			}

			public void save(PreferenceManager p) {
				p.setColor(prefKey, button.getBackground());
			}
		});
		return button;
	}
}
