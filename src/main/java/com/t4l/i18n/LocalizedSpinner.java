/*
 * Makes its tooltip from a required key, registers with the default Strings and applies the
 * tooltip immediately. Each updateLocale call re-reads the key's text and sets it again.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

import com.t4l.util.Strings;

/** A spinner whose tooltip is the text of a key in the current language. */
public class LocalizedSpinner extends JSpinner implements Localizable {
	private static final long serialVersionUID = 1L;

	private final LocalizedString toolTip;

	public LocalizedSpinner(SpinnerModel model, String toolTipKey) {
		super(model);
		toolTip = new LocalizedString.Basic(toolTipKey);
		Strings.getDefaultStrings().addLocalizable(this);
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		setToolTipText(toolTip.getLocalizedText());
	}
}
