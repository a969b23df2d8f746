/*
 * Connects the collaboration API to a JMS broker. start opens one connection, a shared sending
 * session and a listener on the discovery topic. publish and join each build a JMSGroup, whose
 * topic listener turns incoming bytes back into messages and passes them to the group's received
 * method. Sends from all groups go through one producer under this object's monitor. Joining runs
 * a Handshake with the owner before the group is handed back paused, and onException tells every
 * joined group that its network is gone.
 */
package com.t4l.collaboration.jms;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collaboration network over JMS. Every member connects to one ActiveMQ broker at the address
 * the preferences give; the first member to start finds none there and runs it embedded. Groups
 * are found by asking on the discovery topic; each shared group is a topic, which the broker
 * delivers to every member in one order, and a queue on which the owner serves its resources.
 * Messages travel as Java-serialized objects.
 */
public class JMSCollaborationNetwork implements CollaborationNetwork, ExceptionListener {
	/** The preference holding the name other members see. */
	public static final String USER_NAME_KEY = "collaboration.userName";
	/**
	 * All in milliseconds: how long a listing gathers answers, how long a join waits for the
	 * owner's decision (three minutes), and how long a resource fetch waits.
	 */
	static final long LIST_WAIT = 700, APPROVAL_WAIT = 180000, RESOURCE_WAIT = 60000;

	final String name;
	final PrefsInetAddressFactory addresses;
	/**
	 * A fresh random ID is made each time a network is built, so others see a restarted program as
	 * a new member.
	 */
	final Collaborator self;
	private BrokerService broker;
	private Connection connection;
	private Session sendSession, discoverySession;
	private MessageProducer producer;
	private Topic discoveryTopic;
	/**
	 * Every open group, published or joined. Discovery answers and broker failure walk this list,
	 * and a group removes itself from it when it leaves.
	 */
	private final List<JMSGroup> groups = new CopyOnWriteArrayList<JMSGroup>();

	public JMSCollaborationNetwork(String name, PrefsInetAddressFactory addresses) {
		this.name = name;
		this.addresses = addresses;
		// The name in the roaming preferences wins; if it is blank or missing, the user.name
		// system property is used instead.
		String user = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(USER_NAME_KEY, null);
		if (user == null || user.trim().length() == 0) user = System.getProperty("user.name");
		self = new Collaborator(UUID.randomUUID().toString(), user);
	}

	public synchronized void start() throws CollaborationException {
		if (connection != null) return;
		InetSocketAddress a = addresses.getBrokerAddress();
		String uri = "tcp://"+a.getHostString()+":"+a.getPort();
		try {
			// A failed first connect is taken to mean no broker is running. One is started here
			// and the connect is tried once more, which may reach a broker that another member
			// started in the meantime.
			try {
				connection = connect(uri);
			} catch (JMSException e) {
				startBroker(a, uri);
				connection = connect(uri);
			}
			connection.setExceptionListener(this);
			sendSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The producer has no fixed destination, so send can target any topic or queue.
			// Messages are non-persistent, so nothing survives a broker stop.
			producer = sendSession.createProducer(null);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			discoverySession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			discoveryTopic = discoverySession.createTopic(name);
			// Every member listens on the discovery topic, including for its own requests; a
			// member that owns no groups does not answer.
			discoverySession.createConsumer(discoveryTopic).setMessageListener(m -> listRequested(m));
			connection.start();
		} catch (Exception e) {
			// Any failure closes whatever was opened, including a broker started above, so a later
			// start tries again from nothing.
			shutdown();
			throw new CollaborationException("Cannot start the collaboration network at "+uri, e);
		}
	}

	private static Connection connect(String uri) throws JMSException {
		return new ActiveMQConnectionFactory(uri).createConnection();
	}

	/** Runs the broker in this process, on the given address only. Another may have won the race. */
	private void startBroker(InetSocketAddress a, String uri) {
		try {
			BrokerService b = new BrokerService();
			b.setBrokerName("collaboration"+a.getPort());
			b.setPersistent(false);
			b.setUseJmx(false);
			b.setUseShutdownHook(false);
			b.setDataDirectoryFile(new File(System.getProperty("java.io.tmpdir"), "collaboration-broker-"+a.getPort()));
			b.addConnector(uri);
			b.start();
			b.waitUntilStarted();
			broker = b;
		} catch (Exception e) {
			// A failure here is only printed; the second connect in start then decides whether any
			// broker can be reached.
			System.err.println("JMSCollaborationNetwork: no broker started here: "+e);
		}
	}

	public synchronized void stop() throws CollaborationException {
		// Each group is closed before the connection goes, so its closing message can still be
		// sent; a failure on one group does not stop the rest.
		for (JMSGroup g : groups) {
			try {
				g.close();
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
		shutdown();
	}

	private synchronized void shutdown() {
		try {
			if (connection != null) connection.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		// The fields are cleared even when closing fails, so afterwards send and getConnection
		// report the network as not started.
		connection = null;
		try {
			if (broker != null) broker.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		broker = null;
	}

	/** The broker is gone: every joined group hears that its network is down. */
	public void onException(JMSException e) {
		for (JMSGroup g : groups) {
			// Owned groups are kept. Each joined group is left and then handed a
			// NETWORK_PERMANENTLY_DOWN message from its owner, through the group's normal
			// delivery, so a paused group keeps it until resume.
			if (!g.isSelfOwned()) {
				g.leave();
				g.deliverLocally(new CollaborationMessage(g.getOwner(), "NETWORK_PERMANENTLY_DOWN", null));
			}
		}
	}

	private Connection getConnection() throws CollaborationException {
		Connection c = connection;
		if (c == null) throw new CollaborationException("The collaboration network is not started");
		return c;
	}

	static byte[] serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(out);
		o.writeObject(obj);
		o.close();
		return out.toByteArray();
	}

	static Object deserialize(Message m) throws JMSException, IOException, ClassNotFoundException {
		BytesMessage b = (BytesMessage)m;
		byte[] bytes = new byte[(int)b.getBodyLength()];
		b.readBytes(bytes);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** Sends a serialized object; the target property limits which member takes it. */
	void send(Destination d, Serializable body, String target, Destination replyTo) throws CollaborationException {
		try {
			// Serialization runs before the monitor is taken, so slow encoding does not hold up
			// other senders.
			byte[] bytes = serialize(body);
			// JMS sessions are single-threaded, so every send through the shared session and
			// producer happens one at a time under this object's monitor.
			synchronized(this) {
				if (producer == null || connection == null) throw new CollaborationException("The collaboration network is not started");
				BytesMessage m = sendSession.createBytesMessage();
				m.writeBytes(bytes);
				// Every member of the topic still receives the message; JMSGroup.arrived drops it
				// when the target is another member's ID.
				if (target != null) m.setStringProperty("target", target);
				if (replyTo != null) m.setJMSReplyTo(replyTo);
				producer.send(d, m);
			}
		} catch (IOException | JMSException e) {
			throw new CollaborationException("Cannot send to the collaboration network", e);
		}
	}

	/** Answers a discovery request with the groups this member owns. */
	private void listRequested(Message request) {
		ArrayList<CollaborationGroupListing> owned = new ArrayList<CollaborationGroupListing>();
		for (JMSGroup g : groups) {
			if (g.isSelfOwned()) owned.add(g.listing);
		}
		try {
			// The reply goes to the asker's temporary queue; a request without a reply address
			// gets no answer.
			if (owned.size() > 0 && request.getJMSReplyTo() != null) send(request.getJMSReplyTo(), owned, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public List<CollaborationGroupListing> listAvailableGroups() throws CollaborationException {
		LinkedHashSet<CollaborationGroupListing> found = new LinkedHashSet<CollaborationGroupListing>();
		try {
			// Uses a session of its own, closed in finally, so a listing never shares the sending
			// or discovery session.
			Session s = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
			try {
				TemporaryQueue q = s.createTemporaryQueue();
				MessageConsumer c = s.createConsumer(q);
				// The consumer exists before the request goes out, so no early answer is missed.
				send(discoveryTopic, "LIST", null, q);
				long end = System.currentTimeMillis()+LIST_WAIT;
				// Collects answers for the whole LIST_WAIT rather than stopping at the first,
				// since each owner replies separately. For example, owners answering at 100 ms and
				// 300 ms both count, and the loop ends at 700 ms.
				for (long left = LIST_WAIT; left > 0; left = end-System.currentTimeMillis()) {
					Message m = c.receive(left);
					if (m != null) found.addAll((List<CollaborationGroupListing>)deserialize(m));
				}
			} finally {
				s.close();
			}
		} catch (JMSException | IOException | ClassNotFoundException e) {
			throw new CollaborationException("Cannot list the shared groups", e);
		}
		return new ArrayList<CollaborationGroupListing>(found);
	}

	public CollaborationGroup publish(String groupName, String icon, String application, String applicationVersion) throws CollaborationException {
		CollaborationGroupListing listing = new CollaborationGroupListing(UUID.randomUUID().toString(), groupName, icon, application, applicationVersion, self);
		return new JMSGroup(listing, false);
	}

	public CollaborationGroup join(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		return request(listing, taskDescription, "JOIN");
	}

	public CollaborationGroup joinReadOnly(CollaborationGroupListing listing, TaskDescription taskDescription) throws CollaborationException {
		return request(listing, taskDescription, "READ");
	}

	/** Asks the owner for approval ("JOIN" or "READ") and waits for the answer. */
	private CollaborationGroup request(final CollaborationGroupListing listing, TaskDescription td, String kind) throws CollaborationException {
		// The group opens paused, so every message that arrives during the handshake is kept for
		// the caller to deliver later.
		final JMSGroup group = new JMSGroup(listing, true);
		final String approved = "USER_APPROVED_TO_"+kind, denied = "USER_NOT_APPROVED_TO_"+kind;
		final String[] answer = new String[1];
		try {
			new Handshake(group, new CollaborationMessage.CollaborationUserMessage(self, "USER_REQUESTING_TO_"+kind, null), td, APPROVAL_WAIT) {
				protected void send() throws CollaborationException {
					group.sendMessage(listing.getOwner(), message);
				}
				public boolean handleResponse(CollaborationMessage m) {
					String type = m.getMessageType();
					// Only the owner's messages can settle the request. USER_CLOSING counts as an
					// answer and ends up as a denial below.
					if (!m.getSource().equals(listing.getOwner())) return false;
					if (approved.equals(type) || denied.equals(type) || "USER_CLOSING".equals(type)) {
						answer[0] = type;
						return true;
					}
					return false;
				}
				public boolean onTimeout() throws CollaborationException {
					throw new CollaborationUserNotApprovedException.TimedOut(listing.getGroupName());
				}
			}.doHandshake();
		} catch (CollaborationException e) {
			// On a timeout, a cancellation or a send failure, the owner is told the request is
			// withdrawn, then the group is left and the error is rethrown.
			try {
				group.sendMessage(listing.getOwner(), new CollaborationMessage.CollaborationUserMessage(self, "USER_REQUEST_TO_"+kind+"_CANCELLED", null));
			} catch (CollaborationException e2) {
				e2.printStackTrace();
			}
			group.leave();
			throw e;
		}
		// A denial and the owner closing both leave answer[0] different from approved, so both end
		// as Denied.
		if (!approved.equals(answer[0])) {
			group.leave();
			throw new CollaborationUserNotApprovedException.Denied(listing.getGroupName());
		}
		return group;
	}

	/**
	 * Sends a message to a group and waits until handleResponse accepts one of the messages that
	 * then arrive. handleResponse runs as each message arrives, before the group delivers it
	 * (even while paused), so it can pause the group at that exact point of the stream. When the
	 * time runs out, onTimeout either throws or returns true to wait once more. A cancelled task
	 * ends the wait with an exception.
	 */
	public static abstract class Handshake implements CollaborationMessageListener {
		protected final CollaborationGroup group;
		protected final CollaborationMessage message;
		private final TaskDescription task;
		private final long timeout;
		private boolean done;

		public Handshake(CollaborationGroup group, CollaborationMessage message, TaskDescription task, long timeout) {
			this.group = group;
			this.message = message;
			this.task = task;
			this.timeout = timeout;
		}

		public abstract boolean handleResponse(CollaborationMessage m);

		public abstract boolean onTimeout() throws CollaborationException;

		protected void send() throws CollaborationException {
			group.sendMessage(message);
		}

		public void messageReceived(CollaborationMessage m) {
			synchronized(this) {
				if (done) return;
			}
			// handleResponse runs outside the monitor, on the thread that delivers the message.
			if (handleResponse(m)) {
				synchronized(this) {
					done = true;
					notifyAll();
				}
			}
		}

		public void doHandshake() throws CollaborationException {
			// The listener is added before send, so a reply that arrives at once is still seen.
			group.addArrivalListener(this);
			try {
				send();
				long end = System.currentTimeMillis()+timeout;
				synchronized(this) {
					while (!done) {
						long left = end-System.currentTimeMillis();
						if (left <= 0) {
							// If onTimeout returns false, this returns without an accepted
							// response; if it returns true, the full timeout starts again.
							if (!onTimeout()) return;
							end = System.currentTimeMillis()+timeout;
							continue;
						}
						if (task != null && task.isCancelled()) throw new CollaborationException("Cancelled");
						// Waits in slices of at most 200 ms, so a cancelled task is noticed within
						// that time even without a notify.
						wait(Math.min(left, 200));
					}
				}
			} catch (InterruptedException e) {
				throw new CollaborationException("Interrupted", e);
			} finally {
				group.removeArrivalListener(this);
			}
		}
	}

	/** A group on this network: its topic, and the owner's resource queue. */
	class JMSGroup extends CollaborationGroup {
		final CollaborationGroupListing listing;
		private final Session session;
		private Session resourceSession;
		private final Topic topic;
		private final Queue resourceQueue;
		private final Map<String, CollaborationResourceGenerator> resources = new ConcurrentHashMap<String, CollaborationResourceGenerator>();
		/**
		 * The owner comes first, then this member if it joined; only the owner's list tracks later
		 * joins and leaves.
		 */
		private final List<Collaborator> members = new CopyOnWriteArrayList<Collaborator>();
		private volatile boolean closed;

		JMSGroup(CollaborationGroupListing listing, boolean paused) throws CollaborationException {
			super(listing.getGroupID(), listing.getGroupName(), JMSCollaborationNetwork.this.self, listing.getOwner(), paused);
			this.listing = listing;
			members.add(owner);
			if (!isSelfOwned()) members.add(self);
			try {
				session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
				// The names are built from the network name and the group ID, so every member that
				// opens the same listing reaches the same topic and queue.
				topic = session.createTopic(name+".group."+groupID);
				resourceQueue = session.createQueue(name+".group."+groupID+".resources");
				// Every member subscribes to the topic, the owner included, and so receives its
				// own messages back.
				session.createConsumer(topic).setMessageListener(m -> arrived(m));
				// Only the owner consumes the resource queue and answers resource requests.
				if (isSelfOwned()) {
					resourceSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
					resourceSession.createConsumer(resourceQueue).setMessageListener(m -> resourceRequested(m));
				}
			} catch (JMSException e) {
				throw new CollaborationException("Cannot open the group \""+name+"\"", e);
			}
			groups.add(this);
		}

		public boolean isLocal() {
			return false;
		}

		public List<Collaborator> getMembers() {
			return new ArrayList<Collaborator>(members);
		}

		private void arrived(Message m) {
			try {
				String target = m.getStringProperty("target");
				if (target != null && !target.equals(self.getCollaboratorID())) return;
				CollaborationMessage cm = (CollaborationMessage)deserialize(m);
				// The owner drops a member from its list when that member announces it is closing.
				if (isSelfOwned() && "USER_CLOSING".equals(cm.getMessageType())) members.remove(cm.getSource());
				received(cm);
			} catch (Exception e) {
				// A decoding or delivery failure is printed and that one message is lost, while
				// the listener keeps running.
				e.printStackTrace();
			}
		}

		void deliverLocally(CollaborationMessage m) {
			// Goes through received, so skipping, pausing and lock handling apply just as for a
			// message from the broker.
			received(m);
		}

		protected void transmit(Collaborator recipient, CollaborationMessage message) throws CollaborationException {
			if (closed) throw new CollaborationException("The group \""+name+"\" is closed");
			send(topic, message, recipient == null ? null : recipient.getCollaboratorID(), null);
			// The owner's member list follows the owner's own directed approvals and blocks,
			// applied only after the send succeeds.
			if (recipient != null && isSelfOwned()) {
				if ("USER_APPROVED_TO_JOIN".equals(message.getMessageType()) && !members.contains(recipient)) members.add(recipient);
				if ("BLOCK_USER".equals(message.getMessageType())) members.remove(recipient);
			}
		}

		public void publishResource(String resourceName, String type, CollaborationResourceGenerator generator) {
			resources.put(resourceName+"/"+type, generator);
		}

		private void resourceRequested(Message request) {
			Serializable reply;
			try {
				String[] key = (String[])deserialize(request);
				CollaborationResourceGenerator g = resources.get(key[0]+"/"+key[1]);
				// A missing resource or a failing generator is sent back as a
				// CollaborationException object, which getResource rethrows on the asking side.
				reply = g == null ? new CollaborationException("No resource "+key[0]+"/"+key[1]) : g.getResource();
			} catch (Exception e) {
				e.printStackTrace();
				reply = new CollaborationException("The resource could not be made: "+e);
			}
			try {
				send(request.getJMSReplyTo(), reply, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public Serializable getResource(String resourceName, String type) throws CollaborationException {
			Object reply;
			try {
				Session s = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
				try {
					TemporaryQueue q = s.createTemporaryQueue();
					MessageConsumer c = s.createConsumer(q);
					// The request is a two-string array, name then type, with the temporary queue
					// as the reply address.
					send(resourceQueue, new String[] {resourceName, type}, null, q);
					// Waits up to RESOURCE_WAIT for one reply; null means the owner did not answer
					// in time.
					Message m = c.receive(RESOURCE_WAIT);
					if (m == null) throw new CollaborationException("The owner of \""+name+"\" did not send "+resourceName);
					reply = deserialize(m);
				} finally {
					s.close();
				}
			} catch (JMSException | IOException | ClassNotFoundException e) {
				throw new CollaborationException("Cannot fetch "+resourceName, e);
			}
			// An exception sent as the reply is rethrown here rather than returned.
			if (reply instanceof CollaborationException) throw (CollaborationException)reply;
			return (Serializable)reply;
		}

		/** A member reconnects quietly, as one the owner already approved. */
		public CollaborationGroup restart() throws CollaborationException {
			// The owner has nothing to resync with, so it keeps the same group.
			if (isSelfOwned()) return this;
			leave();
			// The new group opens paused and sends no join request.
			return new JMSGroup(listing, true);
		}

		/** The owner ends the group for all; a member tells the owner it leaves. */
		public void close() throws CollaborationException {
			if (closed) return;
			try {
				// The owner addresses everyone and a member addresses only the owner; leave runs
				// even if that send fails.
				transmit(isSelfOwned() ? null : owner, new CollaborationMessage.CollaborationUserMessage(self, "USER_CLOSING", null));
			} finally {
				leave();
			}
		}

		void leave() {
			closed = true;
			groups.remove(this);
			try {
				session.close();
				if (resourceSession != null) resourceSession.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
}
