/*
 * Shows only the icon given to its constructor. After setToolTipText(LocalizedString), the tooltip
 * is reapplied from the key on each updateLocale call from the default Strings, with which it
 * registers.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import com.t4l.util.Strings;

/** A toggle button (usually an icon) whose tooltip follows the current language. */
public class LocalizedToggleButton extends JToggleButton implements Localizable {
	private static final long serialVersionUID = 1L;

	private LocalizedString toolTip;

	public LocalizedToggleButton(Icon icon) {
		super(icon);
		Strings.getDefaultStrings().addLocalizable(this);
	}

	public void setToolTipText(LocalizedString tip) {
		toolTip = tip;
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		// Passes a String, so JComponent's setToolTipText runs rather than this class's overload.
		if (toolTip != null) setToolTipText(toolTip.getLocalizedText());
	}
}
