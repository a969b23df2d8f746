/*
 * Tests two ActionManagers working on copies of one canvas. Each manager is joined to a WiredGroup
 * on a shared list, so whatever one group transmits reaches every group on the list as a
 * serialized copy. The first test performs an add on the host and waits for both managers to
 * finish it. The second has one member lock the canvas, then checks that the other member can
 * neither build a remove on it nor take the same lock.
 */
package com.t4l.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.tree.Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Actions performed by one member of a shared document reach the other member's copy. */
public class ActionManagerCollaborationTest {
	/** Members joined by a wire that serializes every message, as a network would. */
	static class WiredGroup extends CollaborationGroup {
		/**
		 * This holds every group on the same list, including the sender.
		 */
		final List<WiredGroup> wire;

		WiredGroup(List<WiredGroup> wire, Collaborator self, Collaborator owner) {
			super("g", "shared", self, owner, false);
			this.wire = wire;
			// Joining the list at construction makes the group a receiver of every later
			// transmission.
			wire.add(this);
		}

		public boolean isLocal() {
			return false;
		}

		public List<Collaborator> getMembers() {
			// Only the owner is reported as a member.
			return Collections.singletonList(owner);
		}

		protected void transmit(Collaborator recipient, CollaborationMessage message) throws CollaborationException {
			// The recipient is ignored: each message goes to every group on the wire, the sender
			// too. Each group gets its own deserialized copy, so no object is shared between
			// members.
			for (WiredGroup g : wire)
				g.received((CollaborationMessage) copy(message));
		}

		public void publishResource(String name, String type, CollaborationResourceGenerator generator) {
		}

		public Serializable getResource(String name, String type) {
			return null;
		}

		public CollaborationGroup restart() {
			return this;
		}

		public void close() {
		}
	}

	/**
	 * Round-trips the object through Java serialization to give a separate deep copy. Failures
	 * become RuntimeException, so tests need no checked exceptions.
	 */
	static Object copy(Object o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void anAddReachesTheOtherMember() {
		VisualCanvas hostCanvas = new VisualCanvas(100, 100);
		// The guest starts from a serialized copy, so both canvases hold nodes with the same IDs.
		VisualCanvas guestCanvas = (VisualCanvas) copy(hostCanvas);
		Collaborator host = new Collaborator("h", "Host"), guest = new Collaborator("g", "Guest");
		List<WiredGroup> wire = new ArrayList<WiredGroup>();
		ActionManager hostManager = new ActionManager(new Document(hostCanvas));
		ActionManager guestManager = new ActionManager(new Document(guestCanvas));
		// Both groups name the host as owner.
		hostManager.setCollaborationGroup(new WiredGroup(wire, host, host));
		guestManager.setCollaborationGroup(new WiredGroup(wire, guest, host));

		AddAction add = new AddAction(hostManager.newActionContext(), hostCanvas,
				new VisualMember[] { new VisualShape(new Rectangle2D.Float(0, 0, 9, 9)) }, -1, false, null, null);
		hostManager.perform(add);
		// Both managers must finish the action, each waited on with a limit of 5000, before the
		// canvases are compared.
		hostManager.waitForAction(add.getActionID(), 5000);
		guestManager.waitForAction(add.getActionID(), 5000);

		assertEquals(1, guestCanvas.getChildCount());
		assertEquals(hostCanvas.getChildAt(0).getID(), guestCanvas.getChildAt(0).getID());
		// The nodes share an ID but are different objects, so the guest built its own shape from
		// the message.
		assertNotSame(hostCanvas.getChildAt(0), guestCanvas.getChildAt(0));
		assertFalse(hostManager.canUndo());
		assertEquals(hostManager.getQueueStateID(), guestManager.getQueueStateID());
	}

	@Test
	public void aNodeLockedByAnotherMemberRefusesActions() {
		VisualCanvas canvas = new VisualCanvas(100, 100);
		Collaborator me = new Collaborator("m", "Me"), other = new Collaborator("o", "Other");
		List<WiredGroup> wire = new ArrayList<WiredGroup>();
		ActionManager mine = new ActionManager(new Document(canvas));
		mine.setCollaborationGroup(new WiredGroup(wire, me, me));
		// The copy keeps the canvas's ID, so a lock taken by the other member names the same node
		// in both documents.
		ActionManager theirs = new ActionManager(new Document((VisualCanvas) copy(canvas)));
		theirs.setCollaborationGroup(new WiredGroup(wire, other, me));

		theirs.acquireLocks(1, Collections.singleton(new DocumentNodeLock.LockProperties(canvas.getID(), DocumentNodeLock.TEXT)));
		// Building the action is what throws, since the constructor call sits inside the lambda.
		assertThrows(LockedException.class, () -> new RemoveAction(mine.newActionContext(), new VisualCanvas[] { canvas }));
		// The same lock is then refused to this member.
		assertFalse(mine.acquireLocks(2, Collections.singleton(new DocumentNodeLock.LockProperties(canvas.getID(), DocumentNodeLock.TEXT))));
	}
}
