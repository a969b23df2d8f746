/*
 * Holds LocalizedString objects for the text and the tooltip. Their current text is copied into
 * the JButton whenever updateLocale runs: at construction, on each setter, and when the default
 * Strings notifies the localizables registered with it.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;

import com.t4l.util.Strings;

/** A button showing the text of a key in the current language. */
public class LocalizedButton extends JButton implements Localizable {
	private static final long serialVersionUID = 1L;

	private LocalizedString text, toolTip;

	public LocalizedButton(String key) {
		this(new LocalizedString.Basic(key), null);
	}

	public LocalizedButton(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key), null);
	}

	public LocalizedButton(LocalizedString text, Icon icon) {
		super(icon);
		this.text = text;
		// Registration is always with the default Strings, even when the text uses another
		// Strings.
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	/** Shows another key's text; if <code>revalidate</code> the layout is redone for its new size. */
	public void setText(LocalizedString text, boolean revalidate) {
		this.text = text;
		updateLocale(null);
		if (revalidate) {
			revalidate();
			repaint();
		}
	}

	public void setToolTipText(LocalizedString tip) {
		toolTip = tip;
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		if (text != null) setText(text.getLocalizedText());
		// The String argument selects JComponent's setToolTipText, not the LocalizedString
		// overload, so this does not recurse.
		if (toolTip != null) setToolTipText(toolTip.getLocalizedText());
	}
}
