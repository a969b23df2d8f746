/*
 * Tests collaboration in two ways. joinEditResyncLeave starts a second JVM running main as the
 * host on a free port and waits for it to print SHARED. From this JVM it then joins, trades
 * frames, resyncs and disconnects, while the host answers each guest frame with one of its own and
 * exits 0 once the guest has left. saveUpdatesGoOnAfterOneWithoutAQueueID needs no network: it
 * builds an in-process CollaborationGroup whose transmit feeds each message straight back to
 * received, so a CollaborationClient sees two save updates from the owner. The dialog helpers poll
 * every window for a matching component. click posts doClick for later so that a modal dialog
 * cannot block the caller.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A second Frames program shares its animation; this one joins, edits with it, resyncs and leaves. */
public class CollaborationJobTest {
	@TempDir
	File dir;

	/**
	 * Host and guest each run this with their own settings folder but the same port, which is how
	 * the two programs find each other.
	 */
	static void setUp(File settings, int port) {
		settings(settings);
		Application.setApplication("Frames", "FR", 5.03f);
		PreferenceManager.roaming.setInt(PrefsInetAddressFactory.PORT_KEY, port);
	}

	/** The first showing component of a kind in a showing dialog that passes the test. */
	static <T> T inDialog(Class<T> kind, Predicate<T> test) throws Exception {
		// The AtomicReference lets the polling lambda keep the first match; once it is set,
		// further dialogs are not searched.
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && found.get() == null) found.set(find(w, kind, test));
			return found.get() != null;
		}, "a dialog with a " + kind.getSimpleName());
		return found.get();
	}

	static void click(String text) throws Exception {
		AbstractButton b = inDialog(AbstractButton.class, x -> text.equals(x.getText()));
		// Clicked later, off the caller's stack, because the button may open or close a modal
		// dialog that would block until it is dismissed.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** For commands that open a modal dialog. */
	static void later(FRWindow w, FRWindow.FRAction a) { SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, null))); }

	/**
	 * Returns 0 while the window has no visual root, which can happen between animations.
	 */
	static int frames(FRWindow w) { return w.getVisualRoot() == null ? 0 : w.getVisualRoot().getCanvasCount(); }

	/** Read off the event thread, where the editor (and so the group) may be between animations. */
	static boolean joined(FRWindow w) {
		CollaborationGroup g = w.getCollaborationGroup();
		// A group that is not local means the window has joined a shared group, not just its own.
		return g != null && !g.isLocal();
	}

	/** The sharing program: approves the request, answers each frame the guest adds with one of its own, ends when the guest left. */
	public static void main(String[] args) {
		try {
			// Any failure prints its trace and exits 1, which fails the guest's final check for
			// exit value 0.
			host(args);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	static void host(String[] args) throws Exception {
		setUp(new File(args[0]), Integer.parseInt(args[1]));
		FRWindow host = open(null);
		// Saves the host's document as story.f5d in its settings folder before sharing; the guest
		// later expects " - story (" in its title.
		onEDT(() -> { host.setVisible(true); host.getDocumentEditor().setSavedFile(new File(args[0], "story.f5d")); host.getDocumentEditor().save(null, false); });
		waitFor(ApplicationFrame::isCollaborationInitialized, "network");
		// Publishing opens a modal dialog, so it runs later and its OK button is clicked from
		// here.
		later(host, host.actions.publishCollaborationGroup);
		click(UIManager.getString("OptionPane.okButtonText"));
		waitFor(() -> joined(host), "shared");
		// This line on standard output signals the guest that the group is shared and can be
		// listed.
		System.out.println("SHARED");
		// Approves the guest's request to join.
		click(Strings.Get("PixieCollaborationHost.Approve"));
		// n is 2 and then 4. The host starts with one frame; the guest's first addFrame makes 2
		// and the host's answer makes 3; after the resync the guest's second addFrame makes 4 and
		// the answer makes 5.
		for (int n = 2; n <= 4; n += 2) {
			final int guestAdded = n;
			// Waits for the guest's frame through guestAdded, a final copy of n that the lambda
			// can capture.
			waitFor(() -> frames(host) == guestAdded, "the guest's frame");
			act(host, host.actions.addFrame);
		}
		// Only one member left means the guest disconnected; returning here lets main exit 0.
		waitFor(() -> host.getCollaborationGroup().getMembers().size() == 1, "the guest left");
	}

	@Test
	public void joinEditResyncLeave() throws Exception {
		int port;
		// A free port from the system, released at once so both programs can use it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		setUp(new File(dir, "guest"), port);
		// The guest's network is started before the host program runs and is shut down in the
		// finally block.
		ApplicationFrame.initializeCollaborationNetwork(true);
		// The host gets its own settings folder and the port; standard error is passed through,
		// and standard output is piped so SHARED can be read.
		Process hostProgram = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				CollaborationJobTest.class.getName(), new File(dir, "host").getPath(), Integer.toString(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		FRWindow guest = open(null);
		try {
			onEDT(() -> guest.setVisible(true));
			BufferedReader out = new BufferedReader(new InputStreamReader(hostProgram.getInputStream()));
			// Reads host lines until SHARED. The empty starting value only enters the loop, and a
			// null line means the host's output closed before it shared.
			for (String line = ""; !"SHARED".equals(line); line = out.readLine()) if (line == null) throw new AssertionError("the host program ended");

			later(guest, guest.actions.chooseCollaborationGroup);
			JList<?> listing = inDialog(JList.class, x -> true);
			waitFor(() -> listing.getModel().getSize() == 1, "the shared story listed");
			onEDT(() -> listing.setSelectedIndex(0));
			click(UIManager.getString("OptionPane.okButtonText"));
			// The one frame is the host's saved animation, which arrives once the host approves.
			waitFor(() -> joined(guest) && frames(guest) == 1, "approved, joined and shown");
			waitFor(() -> guest.getTitle().contains(" - story ("), "shared under the saved file's name");

			act(guest, guest.actions.addFrame);
			waitFor(() -> frames(guest) == 3, "the host saw the guest's frame and added one");
			// Resync should produce a new group object; comparing against before tells the new
			// group from the old one.
			CollaborationGroup before = guest.getCollaborationGroup();
			act(guest, guest.actions.resyncCollaborationGroup);
			waitFor(() -> guest.getCollaborationGroup() != before && joined(guest) && frames(guest) == 3, "resynced");
			act(guest, guest.actions.addFrame);
			waitFor(() -> frames(guest) == 5, "edits go both ways after the resync");

			later(guest, guest.actions.disconnectCollaborationGroup);
			// Clicks the button labelled with the second of the CANCEL_NO_YES_OPTIONS texts.
			click(MessageDialog.interpretOptions(MessageDialog.CANCEL_NO_YES_OPTIONS)[1]);
			// Allows up to 30 seconds for the host to see its member count fall to 1 and exit 0.
			assertTrue(hostProgram.waitFor(30, TimeUnit.SECONDS) && hostProgram.exitValue() == 0, "the host saw the guest leave");
		} finally {
			// destroy ends the host if a failure left it running; close and shutdown undo what
			// this test set up.
			hostProgram.destroy();
			close(guest);
			ApplicationFrame.shutdownCollaborationNetwork();
		}
	}

	/** A joined window follows the owner's saves, one of them sent without a queue id. */
	@Test
	public void saveUpdatesGoOnAfterOneWithoutAQueueID() throws Exception {
		settings(dir);
		FRWindow guest = open(null);
		// A group with no network: it claims to be remote, lists two members, and transmit hands
		// each message straight to received, so sendMessage is handled at once.
		CollaborationGroup group = new CollaborationGroup("g", "story", new Collaborator("guest", "Guest"), new Collaborator("host", "Host"), false) {
			public boolean isLocal() { return false; }
			public List<Collaborator> getMembers() { return List.of(owner, self); }
			protected void transmit(Collaborator recipient, CollaborationMessage message) { received(message); }
			public void publishResource(String name, String type, CollaborationResourceGenerator generator) { }
			public Serializable getResource(String name, String type) { return null; }
			public CollaborationGroup restart() { return this; }
			public void close() { }
		};
		try {
			CollaborationClient client = new CollaborationClient(guest, group);
			// A save task with queueID "q"; the first message's task has no queue id.
			TaskDescription queued = new TaskDescription(1, 10, "", "");
			queued.setValue("queueID", "q");
			// The update without a queue id is sent first; the client must go on following saves
			// after it.
			group.sendMessage(new CollaborationMessage.CollaborationSaveMessage(group.getOwner(), null, "SAVE_UPDATE", null, new TaskDescription(1, 10, "", "")));
			group.sendMessage(new CollaborationMessage.CollaborationSaveMessage(group.getOwner(), null, "SAVE_UPDATE", null, queued));
			// The client finding the queued task shows that the second update was still taken in.
			assertTrue(client.getSaveTask(queued) != null, "the queued save is followed");
		} finally {
			close(guest);
		}
	}
}
