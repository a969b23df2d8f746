/*
 * Builds a page with a check box, off by default, and a text field for the service address, which
 * defaults to a server on this machine.
 */
package com.t4l.prefs.general;

import java.awt.Frame;

import com.t4l.prefs.Preference;

/**
 * Whether the Nettrekker search is offered, and the address it uses (by default a server on this
 * machine).
 */
public class NettrekkerPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public NettrekkerPreference(Frame frame) {
		super("Preferences.Nettrekker");
		addCheckBox("Preferences.NettrekkerEnabled", "nettrekker.enabled", false);
		addTextField("Preferences.NettrekkerURL", "nettrekker.url", "http://127.0.0.1:8765/nettrekker");
		addFiller();
	}
}
