package com.t4l.collaboration.jms.impl;

import com.t4l.prefs.PreferenceManager;

import java.net.InetSocketAddress;

/**
 * Gives the address of the collaboration network's message broker from the preferences:
 * "collaboration.brokerHost" (default the loopback address) and "collaboration.brokerPort"
 * (default 61617).
 */
public class PrefsInetAddressFactory {
	public static final String HOST_KEY = "collaboration.brokerHost";
	public static final String PORT_KEY = "collaboration.brokerPort";

	private final PreferenceManager prefs;

	public PrefsInetAddressFactory(PreferenceManager prefs) {
		this.prefs = prefs;
	}

	public InetSocketAddress getBrokerAddress() {
		// A null manager is allowed, and both values then take the same defaults that a missing
		// key gets.
		String host = prefs == null ? "127.0.0.1" : prefs.getString(HOST_KEY, "127.0.0.1");
		int port = prefs == null ? 61617 : prefs.getInt(PORT_KEY, 61617);
		return new InetSocketAddress(host, port);
	}
}
