/*
 * Builds the proxy page. On save it copies the stored settings into the JVM's http and https proxy
 * system properties, which Java's URL connections read, so the change applies during this run.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

/**
 * A web proxy for the program's connections. Saving applies it to this run.
 */
public class ProxyPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public ProxyPreference() {
		super("Preferences.Proxy");
		addCheckBox("Preferences.ProxyEnabled", "proxy.enabled", false);
		addTextField("Preferences.ProxyHost", "proxy.host", "");
		addSpinner("Preferences.ProxyPort", "proxy.port", 8080, 1, 65535);
		addFiller();
	}

	@Override
	public void save() {
		// super.save runs first so that the values read back below are the ones just entered.
		super.save();
		PreferenceManager p = PreferenceManager.roaming;
		String host = p.getString("proxy.host", "");
		for (String scheme : new String[] { "http", "https" }) {
			// A proxy is set only when it is enabled and the host is not empty. Otherwise both
			// properties are cleared for each scheme, so turning the proxy off also takes effect
			// at once.
			if (p.getBoolean("proxy.enabled", false) && host.length() > 0) {
				System.setProperty(scheme + ".proxyHost", host);
				System.setProperty(scheme + ".proxyPort", "" + p.getInt("proxy.port", 8080));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}
}
