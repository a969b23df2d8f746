/*
 * Builds the tooltip page: a check box for KEY, and a talking tooltips check box that a custom
 * Binding loads and saves under TalkingTooltipsOption.TI_PREFERENCE_KEY, off by default. save then
 * applies KEY to Swing's shared ToolTipManager so tooltips show or hide at once.
 */
package com.t4l.prefs.general;

import javax.swing.ToolTipManager;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.TalkingTooltipsOption;

/**
 * Whether tooltips are shown, and whether they are read aloud.
 */
public class TooltipsPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final String KEY = "tooltips.enabled";

	public TooltipsPreference() {
		super("Preferences.Tooltips");
		addCheckBox("Preferences.ShowTooltips", KEY, true);
		final TalkingTooltipsOption talking = addRow(null, new TalkingTooltipsOption());
		bind(new Binding() {
			public void load(PreferenceManager p) {
				talking.setSelected(p.getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false));
			}

			public void save(PreferenceManager p) {
				p.setBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, talking.isSelected());
			}
		});
		addFiller();
	}

	@Override
	public void save() {
		super.save();
		// The value is read back after super.save so that the one just stored is applied. The
		// default of true matches the check box default.
		ToolTipManager.sharedInstance().setEnabled(PreferenceManager.roaming.getBoolean(KEY, true));
	}
}
