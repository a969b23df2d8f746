/*
 * Builds the collaboration page: a check box that is on by default, a broker host field defaulting
 * to this machine, and a port spinner kept within 1–65535, the range of valid TCP ports.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

/**
 * Whether collaboration is on, and the message broker it uses (by default on this machine).
 */
public class CollaborationPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public CollaborationPreference() {
		super("Preferences.Collaboration");
		addCheckBox("Preferences.CollaborationEnabled", "collaboration.enabled", true);
		addTextField("Preferences.CollaborationHost", "collaboration.brokerHost", "127.0.0.1");
		addSpinner("Preferences.CollaborationPort", "collaboration.brokerPort", 61617, 1, 65535);
		addFiller();
	}
}
