/*
 * Tests that a sound added from the library lands on the time line, plays from its button, and
 * sets frame timing when frames are spread over it, both at the top level and inside a nested
 * scene. Window actions run off the event thread, so each step acts and then polls with waitFor
 * before the next one. Order matters: two frames are added and the play head is left on the third
 * frame before the sound is dropped, because the sound's start time comes from the play head. The
 * click and item helpers reach the timeline and the Object menu on the event thread.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VCGList;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sound.ToneMixerProvider;

/**
 * A sound picked in the library lands on the time line at the play head, its button in
 * the frame list plays it, and the Object menu spreads the frames clicked on the time line over it.
 * A file no sound toolkit reads is refused with a message.
 */
public class SoundJobTest {
	@TempDir
	File dir;

	@Test
	void addPlayAndDistribute() throws Exception {
		settings(dir);
		File sound = new File(dir, "tone.mp3");
		Files.copy(getClass().getResourceAsStream("/com/t4l/audio/tone.mp3"), sound.toPath());
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		act(w, w.actions.addFrame);
		// an add runs off the event thread and goes after the frame shown: wait before the next one
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 2 && w.timeline.getSelectedTime() == 1, "two frames");
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 3 && w.timeline.getSelectedTime() == 2, "three frames, the last one shown");

		// what a double-click on a sound in the library does (LibraryJobTest takes the clicks)
		File text = new File(dir, "x.wav");
		// The file has a .wav name but holds plain text, so the library tries to read it as sound
		// and must refuse it.
		Files.writeString(text.toPath(), "not a sound");
		w.libraryPanel.fileSelected("x", text, null);
		final String said = Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", "x.wav");
		// The message is matched by exact text, built from the same resource key and file name,
		// and polled because the refusal is shown asynchronously.
		waitFor(() -> shown(JTextArea.class, t -> said.equals(t.getText())) != null, "the file that is not a sound is refused with a message");
		// The message window is closed before going on, so it does not stay open over the later
		// steps.
		onEDT(() -> SwingUtilities.getWindowAncestor(shown(JTextArea.class, t -> said.equals(t.getText()))).dispose());
		// The refused file must leave no audio entry behind.
		assertEquals(0, w.getAnimation().getAudioEntries().length);
		w.libraryPanel.fileSelected("tone", sound, null);
		waitFor(() -> w.getAnimation().getAudioEntries().length == 1, "the sound is on the time line");
		final AudioEntry entry = w.getAnimation().getAudioEntries()[0];
		// The play head was left at time 2, the start of the third 1-second frame, so the sound
		// starts there.
		assertEquals(2, entry.getStartTime(), 0.001);

		final VisualCanvas[] frames = w.getVisualRoot().getAllCanvases();
		// Clicks at half-second points fall inside frames 0, 1 and 2 on the row just below the
		// ruler, and shift adds each one to the selection. The last click, one frames-row lower at
		// 2.5, hits the sound's lane, which gives four selected items.
		click(w, 0.5, FRTimelineUI.RULER + 5, 0);
		click(w, 1.5, FRTimelineUI.RULER + 5, InputEvent.SHIFT_DOWN_MASK);
		click(w, 2.5, FRTimelineUI.RULER + 5, InputEvent.SHIFT_DOWN_MASK);
		click(w, 2.5, FRTimelineUI.RULER + FRTimelineUI.FRAMES + 5, InputEvent.SHIFT_DOWN_MASK);
		waitFor(() -> w.getSelectionModel().getSelection().length == 4, "three frames and the sound are selected");

		waitFor(() -> find(w, VCGList.AudioButton.class, b -> true) != null, "the frame list shows the sound's button");
		final VCGList.AudioButton button = find(w, VCGList.AudioButton.class, b -> true);
		// The counter is read before the click so waitFor can see it grow once the button plays
		// the sound.
		final long before = ToneMixerProvider.bytesPlayed;
		onEDT(() -> button.doClick());
		waitFor(() -> ToneMixerProvider.bytesPlayed > before, "the sound's button plays it");
		onEDT(() -> button.doClick());

		final String distribute = Strings.Get("FramesDistributeFramesEditor.Distribute");
		waitFor(() -> item(w, distribute) != null, "the Object menu offers to distribute the frames");
		onEDT(() -> item(w, distribute).doClick());
		// Three selected frames share the sound's length equally. For example, a 3-second sound
		// would give each frame 1 second.
		double each = entry.getDuration() / 3;
		waitFor(() -> Math.abs(frames[2].getDuration() - each) < 0.001, "each frame lasts a third of the sound");
		assertEquals(each, frames[0].getDuration(), 0.001);
		// Distributing also moves the sound from 2 back to 0 and makes the animation exactly as
		// long as the sound.
		assertEquals(0, entry.getStartTime(), 0.001);
		assertEquals(entry.getDuration(), w.getAnimation().getDuration(), 0.001);

		act(w, w.actions.undo);
		// A single undo must restore both the 1-second frame and the sound's start at 2, so the
		// whole distribution counts as one undoable edit.
		waitFor(() -> frames[0].getDuration() == 1 && entry.getStartTime() == 2, "one undo puts the timing back");
		close(w);
	}

	@Test
	void distributeInsideAScene() throws Exception {
		settings(dir);
		File sound = new File(dir, "tone.mp3");
		Files.copy(getClass().getResourceAsStream("/com/t4l/audio/tone.mp3"), sound.toPath());
		// a frame, then a scene of two frames holding its own sound
		VisualCanvasGroup root = new VisualCanvasGroup(400, 300);
		final VisualCanvasGroup scene = new VisualCanvasGroup(400, 300);
		scene.add(new VisualCanvas(400, 300));
		final AudioEntry entry = new AudioEntry(0, sound, "tone");
		scene.add(entry);
		root.add(scene);
		VisualTreeAnimation anim = new VisualTreeAnimation(root);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		// In tree order, index 0 is the root's frame, and indexes 1 and 2 are the scene's two
		// frames.
		final VisualCanvas[] frames = root.getAllCanvases();
		onEDT(() -> {
			w.setVisible(true);
			w.getSelectionModel().setSelection(new DocumentNode[] { frames[2], frames[1], entry });
		});
		final String distribute = Strings.Get("FramesDistributeFramesEditor.Distribute");
		waitFor(() -> item(w, distribute) != null, "the Object menu offers to distribute the scene's frames");
		onEDT(() -> item(w, distribute).doClick());
		// Only the scene's two frames are spread over the sound, so each gets half of it.
		double each = entry.getDuration() / 2;
		waitFor(() -> Math.abs(frames[2].getDuration() - each) < 0.001, "each frame of the scene lasts half the sound");
		// The sound was created at 0 inside the scene. After distributing, it reads 1, where the
		// scene begins after the root's 1-second frame.
		assertEquals(1, entry.getStartTime(), 0.001);
		close(w);
	}

	/**
	 * Converts a time to an x position with the timeline's own UI, then dispatches a single
	 * MOUSE_PRESSED at that point. No release is sent, so the timeline's reaction to the press
	 * alone is what selects. The y value is in timeline coordinates, measured from the top of the
	 * ruler.
	 */
	static void click(final FRWindow w, final double time, final int y, final int modifiers) throws Exception {
		onEDT(() -> {
			int x = ((FRTimelineUI) w.timeline.getUI()).getX(time);
			w.timeline.dispatchEvent(new MouseEvent(w.timeline, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, x, y, 1, false));
		});
	}

	/**
	 * Returns the first enabled Object menu item with exactly this text, or null if there is none.
	 * A disabled match counts as missing, so waitFor on it waits until the menu enables the item.
	 * getItem returns null for entries that are not menu items, which is why null is skipped.
	 */
	static JMenuItem item(FRWindow w, String text) {
		for (int i = 0; i < w.getObjectMenu().getItemCount(); i++) {
			JMenuItem m = w.getObjectMenu().getItem(i);
			if (m != null && text.equals(m.getText()) && m.isEnabled()) return m;
		}
		return null;
	}
}
