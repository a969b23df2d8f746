/*
 * Registers with the default Strings but sets no text at construction. A tooltip appears only
 * after setToolTipText(LocalizedString), which stores it and applies its current text.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JSlider;

import com.t4l.util.Strings;

/** A slider whose tooltip follows the current language. */
public class LocalizedSlider extends JSlider implements Localizable {
	private static final long serialVersionUID = 1L;

	private LocalizedString toolTip;

	public LocalizedSlider(int min, int max, int value) {
		super(min, max, value);
		Strings.getDefaultStrings().addLocalizable(this);
	}

	public void setToolTipText(LocalizedString tip) {
		toolTip = tip;
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		// The String overload is chosen here, so the call does not loop.
		if (toolTip != null) setToolTipText(toolTip.getLocalizedText());
	}
}
