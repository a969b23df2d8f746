package com.t4l.collaboration.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two members of a JMS collaboration network in one JVM, on a loopback broker from the preferences. */
public class JMSCollaborationNetworkTest {
	@TempDir
	File dir;
	CollaborationNetwork host, client;

	@BeforeEach
	void start() throws Exception {
		PreferenceManager prefs = new PreferenceManager(new File(dir, "prefs.properties"), null);
		// The socket is closed when the block ends, so the port is released before the networks
		// start.
		try (ServerSocket s = new ServerSocket(0)) {
			prefs.setInt(PrefsInetAddressFactory.PORT_KEY, s.getLocalPort());
		}
		prefs.setString(PrefsInetAddressFactory.HOST_KEY, "127.0.0.1");
		JMSCollaborationDiscoveryNetworkFactory factory = new JMSCollaborationDiscoveryNetworkFactory();
		host = factory.createDiscoveryNetwork("frames5discovery", new PrefsInetAddressFactory(prefs));
		client = factory.createDiscoveryNetwork("frames5discovery", new PrefsInetAddressFactory(prefs));
		host.start();
		client.start();
	}

	@AfterEach
	void stop() throws Exception {
		client.stop();
		host.stop();
	}

	/** The host answers join requests with the given answer. */
	static void answerRequests(final CollaborationGroup group, final String answer) {
		// Every message reaches this listener, but only join requests get a reply, sent straight
		// to the requester. The lambda cannot throw checked exceptions, so they are wrapped.
		group.addMessageListener(m -> {
			if (m.getMessageType().equals("USER_REQUESTING_TO_JOIN")) {
				try {
					group.sendMessage(m.getSource(), new CollaborationMessage.CollaborationUserMessage(group.getSelf(), answer, null));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	void shareListJoinAndExchangeMessagesInOrder() throws Exception {
		final CollaborationGroup hostGroup = host.publish("Story", "icon3", "Frames", "5.03");
		answerRequests(hostGroup, "USER_APPROVED_TO_JOIN");
		// the start-up snapshot names the stream position by a loopback message, as CollaborationHost does
		hostGroup.publishResource("initial", "initial", () -> {
			final CollaborationMessage loopback = new CollaborationMessage(hostGroup.getSelf(), "foo", "");
			new JMSCollaborationNetwork.Handshake(hostGroup, loopback, null, 5000L) {
				public boolean handleResponse(CollaborationMessage m) {
					// The handshake ends only when the host's own message returns, matched by ID.
					return m.getMessageID().equals(loopback.getMessageID());
				}
				public boolean onTimeout() {
					// Throwing on timeout means no ID is returned for a message that never went
					// round.
					throw new IllegalStateException("no loopback");
				}
			}.doHandshake();
			return loopback.getMessageID();
		});
		// Sent before the client joins, so it must not appear in what the client receives.
		hostGroup.sendMessage(new CollaborationMessage(hostGroup.getSelf(), "BEFORE_JOIN", null));

		List<CollaborationGroupListing> listings = client.listAvailableGroups();
		assertEquals(1, listings.size());
		CollaborationGroupListing listing = listings.get(0);
		assertEquals("Story", listing.getGroupName());
		assertEquals("Frames", listing.getApplication());

		CollaborationGroup clientGroup = client.join(listing, null);
		assertTrue(!clientGroup.isSelfOwned() && !clientGroup.isLocal());
		assertEquals(hostGroup.getSelf(), clientGroup.getOwner());
		// the host counts the client once its approval has gone out, which may finish after join returns
		for (long end = System.currentTimeMillis()+5000; hostGroup.getMembers().size() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
		assertEquals(2, hostGroup.getMembers().size());

		BlockingQueue<String> clientReceived = new LinkedBlockingQueue<String>();
		clientGroup.addMessageListener(m -> clientReceived.add(m.getMessageType()+":"+m.getContent()));
		// Pausing before fetching the resource holds messages that arrive meanwhile. advanceTo
		// then drops everything through the snapshot message.
		clientGroup.pause();
		String start = (String)clientGroup.getResource("initial", "initial");
		clientGroup.advanceTo(start);
		BlockingQueue<String> hostEcho = new LinkedBlockingQueue<String>();
		BlockingQueue<String> hostReceived = new LinkedBlockingQueue<String>();
		// Splits the host's own echoes from other members' messages by source, so each can be
		// awaited separately.
		hostGroup.addMessageListener(m -> {
			(m.getSource().equals(hostGroup.getSelf()) ? hostEcho : hostReceived).add(m.getMessageType()+":"+m.getContent());
		});
		for (int i = 0; i < 5; i++) {
			hostGroup.sendMessage(new CollaborationMessage(hostGroup.getSelf(), "HOST", i));
		}
		// the host's messages have gone round the group before the client speaks
		for (int i = 0; i < 5; i++) assertEquals("HOST:"+i, hostEcho.poll(5, TimeUnit.SECONDS));
		clientGroup.resume();
		clientGroup.sendMessage(new CollaborationMessage(clientGroup.getSelf(), "CLIENT", "hello"));

		List<String> got = new ArrayList<String>();
		// Each poll waits up to 5 s; a timeout adds null and makes the comparison fail.
		for (int i = 0; i < 6; i++) got.add(clientReceived.poll(5, TimeUnit.SECONDS));
		// nothing from before the snapshot; the host's messages in order; then its own echo
		assertEquals(Arrays.asList("HOST:0", "HOST:1", "HOST:2", "HOST:3", "HOST:4", "CLIENT:hello"), got);
		assertEquals("CLIENT:hello", hostReceived.poll(5, TimeUnit.SECONDS));

		clientGroup.close();
		// Closing the client sends USER_CLOSING with null content, and the host then counts only
		// itself.
		assertEquals("USER_CLOSING:null", hostReceived.poll(5, TimeUnit.SECONDS));
		assertEquals(1, hostGroup.getMembers().size());
	}

	@Test
	void deniedRequestThrows() throws Exception {
		CollaborationGroup hostGroup = host.publish("Private", "icon1", "Frames", "5.03");
		answerRequests(hostGroup, "USER_NOT_APPROVED_TO_JOIN");
		CollaborationGroupListing listing = client.listAvailableGroups().get(0);
		// A USER_NOT_APPROVED_TO_JOIN answer makes join throw Denied, and the host's member count
		// stays at 1.
		assertThrows(CollaborationUserNotApprovedException.Denied.class, () -> client.join(listing, null));
		assertEquals(1, hostGroup.getMembers().size());
	}
}
