/*
 * Builds a JMS network from a discovery name and a broker address source. It keeps no state, so
 * each call gives a separate network with its own random collaborator identity.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;

/** Makes the JMS collaboration network on which groups are found by asking on a discovery topic. */
public class JMSCollaborationDiscoveryNetworkFactory {
	/**
	 * @param discoveryName the discovery topic's name, which also prefixes every group's topics,
	 * so only the same application and major version meet.
	 */
	public CollaborationNetwork createDiscoveryNetwork(String discoveryName, PrefsInetAddressFactory addresses) {
		return new JMSCollaborationNetwork(discoveryName, addresses);
	}
}
