/*
 * A localized check box labelled from the Preferences.TalkingTooltips text key. TooltipsPreference
 * loads and saves its state under TI_PREFERENCE_KEY.
 */
package com.t4l.prefs.options;

import com.t4l.i18n.LocalizedCheckBox;

/**
 * The check box that turns talking tooltips (tooltips read aloud) on and off.
 */
public class TalkingTooltipsOption extends LocalizedCheckBox {
	private static final long serialVersionUID = 1L;

	/** The setting holding whether tooltips are spoken. */
	public static final String TI_PREFERENCE_KEY = "tooltips.talking";

	public TalkingTooltipsOption() {
		super("Preferences.TalkingTooltips");
	}
}
