/*
 * Items may be LocalizedString objects, and the renderer turns each into its current text every
 * time a cell is painted. Items therefore need no refresh, and updateLocale only resets the
 * tooltip and redraws.
 */
package com.t4l.i18n;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import com.t4l.util.Strings;

/** A combo box whose LocalizedString items and tooltip follow the current language. */
public class LocalizedComboBox extends JComboBox<Object> implements Localizable {
	private static final long serialVersionUID = 1L;

	private LocalizedString toolTip;

	public LocalizedComboBox() {
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				// Other values pass through unchanged to the default renderer.
				if (value instanceof LocalizedString) value = ((LocalizedString) value).getLocalizedText();
				return super.getListCellRendererComponent(list, value, index, selected, focus);
			}
		});
		Strings.getDefaultStrings().addLocalizable(this);
	}

	public void setToolTipText(LocalizedString tip) {
		toolTip = tip;
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		if (toolTip != null) setToolTipText(toolTip.getLocalizedText());
		// Revalidation lets the box recompute its width for texts of a new length.
		revalidate();
		repaint();
	}
}
