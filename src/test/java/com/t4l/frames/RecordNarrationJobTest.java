/*
 * Records two narrations through the inspector's record sheet, whose one button toggles between
 * Record and Stop. Frames are added one at a time and the time is set to 1 s, so the first
 * recording should start there; it is then played back and detected through
 * ToneMixerProvider.bytesPlayed. The second run starts from 0 s with the first two frames selected
 * and matching turned on, and checks that those frames split the recording's length evenly.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.i18n.LocalizedString;
import com.t4l.visual.VisualCanvas;

import java.io.File;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sound.ToneMixerProvider;

/**
 * In the inspector's Record mode, Record and Stop capture narration from the sound card
 * (stand-in) while the frames play; the recording lands on the time line at the time recording
 * began, quickly, and plays back. With "match the frame durations" the selected frames are spread
 * over it.
 */
public class RecordNarrationJobTest {
	@TempDir
	File dir;

	@Test
	void recordIntoTimeline() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		act(w, w.actions.addFrame);
		// an add runs off the event thread and goes after the frame shown: wait before the next one
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 2 && w.timeline.getSelectedTime() == 1, "two frames");
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 3 && w.timeline.getSelectedTime() == 2, "three frames");
		// Recording starts where the play head is, so this sets the narration's start time to 1 s.
		onEDT(() -> w.controller.goToTime(1));

		final String record = new LocalizedString.Basic("FRInspectorToolbar.record").getLocalizedText();
		onEDT(() -> find(w.inspector, JToggleButton.class, b -> b.getText().equals(record)).doClick());
		waitFor(() -> w.isRecordAudioMode() && w.recordSheet.recordButton.isShowing(), "the record sheet shows");
		onEDT(() -> w.recordSheet.recordButton.doClick());
		waitFor(() -> w.controller.isRunning() && w.timeline.getSelectedTime() > 1.5, "the frames play while recording");
		long t = System.currentTimeMillis();
		onEDT(() -> w.recordSheet.recordButton.doClick());
		// The stop click ran inside invokeAndWait, so the time measured includes all the
		// event-thread work Stop does.
		assertTrue(System.currentTimeMillis() - t < 1500, "Stop does not hang the window");
		waitFor(() -> w.getAnimation().getAudioEntries().length == 1, "the recording is on the time line");
		final AudioEntry narration = w.getAnimation().getAudioEntries()[0];
		assertEquals(1, narration.getStartTime(), 0.001);
		// The frames played past 1.5 s from a start at 1 s before Stop, so roughly half a second
		// or more was captured.
		assertTrue(narration.getDuration() > 0.4, "recorded " + narration.getDuration());

		onEDT(() -> w.controller.goToTime(1));
		final long before = ToneMixerProvider.bytesPlayed;
		act(w, w.actions.play);
		waitFor(() -> ToneMixerProvider.bytesPlayed > before, "the narration plays back");
		act(w, w.actions.play);

		// matching durations: the two selected frames, from frame 1 on, share the length of the next recording
		final VisualCanvas[] frames = w.getVisualRoot().getAllCanvases();
		onEDT(() -> {
			w.controller.goToTime(0);
			w.getSelectionModel().setSelection(new VisualCanvas[] { frames[0], frames[1] });
			// doClick toggles the checkbox; this is its only click in the test.
			w.recordSheet.matchDurationCheckbox.doClick();
			w.recordSheet.recordButton.doClick();
		});
		// About 0.7 s is recorded, which the two selected frames will share.
		Thread.sleep(700);
		onEDT(() -> w.recordSheet.recordButton.doClick());
		waitFor(() -> w.getAnimation().getAudioEntries().length == 2, "the second recording is added");
		final AudioEntry second = w.getAnimation().getAudioEntries()[1];
		// Durations change only after the entry appears, so this waits; each frame gets half, so a
		// 0.7 s recording gives 0.35 s per frame.
		waitFor(() -> Math.abs(frames[0].getDuration() - second.getDuration() / 2) < 0.001, "the frames share its length");
		assertEquals(second.getDuration() / 2, frames[1].getDuration(), 0.001);
		assertEquals(0, second.getStartTime(), 0.001);
		assertTrue(java.util.Arrays.asList(w.getSelectionModel().getSelection()).containsAll(java.util.List.of(frames[0], frames[1])), "both frames stay selected");
		close(w);
	}
}
