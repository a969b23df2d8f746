/*
 * Checks, on a LocalCollaborationGroup, the delivery rules for message listeners and the lock
 * table. pause holds sent messages. advanceTo names a message ID through which held or later
 * messages are dropped, and resume delivers what remains. Lock messages from another collaborator
 * fill the table that acquireLocks consults.
 */
package com.t4l.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.HeldLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The stream rules every group shares: pause, advanceTo, resume, and the lock table. */
public class CollaborationGroupTest {

	@Test
	void advanceToDropsKeptMessagesThroughTheGivenOne() throws Exception {
		CollaborationGroup group = new LocalCollaborationGroup();
		List<String> got = new ArrayList<String>();
		group.addMessageListener(m -> got.add(m.getMessageType()));
		group.pause();
		group.sendMessage(new CollaborationMessage(group.getSelf(), "A", null));
		CollaborationMessage mark = new CollaborationMessage(group.getSelf(), "MARK", null);
		group.sendMessage(mark);
		group.sendMessage(new CollaborationMessage(group.getSelf(), "B", null));
		// While paused, sent messages are held and none reaches the listener.
		assertTrue(got.isEmpty());
		// Drops A and MARK itself from the held messages, so resume delivers only B.
		group.advanceTo(mark.getMessageID());
		group.resume();
		assertEquals(Collections.singletonList("B"), got);
	}

	@Test
	void advanceToAMessageNotYetArrivedDropsUntilItComes() throws Exception {
		CollaborationGroup group = new LocalCollaborationGroup();
		List<String> got = new ArrayList<String>();
		group.addMessageListener(m -> got.add(m.getMessageType()));
		CollaborationMessage mark = new CollaborationMessage(group.getSelf(), "MARK", null);
		// The mark has not been sent yet, so everything up to and including it is dropped as it
		// arrives, leaving only NEW.
		group.advanceTo(mark.getMessageID());
		group.sendMessage(new CollaborationMessage(group.getSelf(), "OLD", null));
		group.sendMessage(mark);
		group.sendMessage(new CollaborationMessage(group.getSelf(), "NEW", null));
		assertEquals(Collections.singletonList("NEW"), got);
	}

	@Test
	void locksHeldByAnotherMemberAreRefusedUntilReleased() throws Exception {
		CollaborationGroup group = new LocalCollaborationGroup();
		Collaborator other = new Collaborator("other", "Other");
		// The two lock properties below differ only in their first argument, 7 and 8, so only the
		// first clashes with the other member's lock.
		DocumentNodeLock.LockProperties text = new DocumentNodeLock.LockProperties(7, DocumentNodeLock.TEXT);
		HashSet<HeldLock> held = new HashSet<HeldLock>(Collections.singleton(new HeldLock(text, other, 1)));

		group.sendMessage(new CollaborationMessage(other, CollaborationGroup.LOCKS_ACQUIRED, held));
		// Refused because another collaborator holds the same lock. The lock with 8 is free and is
		// granted to 5.
		assertFalse(group.acquireLocks(5, Collections.singleton(text)));
		assertTrue(group.acquireLocks(5, Collections.singleton(new DocumentNodeLock.LockProperties(8, DocumentNodeLock.TEXT))));

		group.sendMessage(new CollaborationMessage(other, CollaborationGroup.LOCKS_RELEASED, held));
		assertTrue(group.acquireLocks(6, Collections.singleton(text)));
		// After the release, the table holds 5's lock with 8 and 6's lock with 7, which makes 2.
		// Releasing 6's lock leaves 1.
		assertEquals(2, group.getCurrentLocks().size());
		group.releaseLocks(6, Collections.singleton(text));
		assertEquals(1, group.getCurrentLocks().size());
	}
}
