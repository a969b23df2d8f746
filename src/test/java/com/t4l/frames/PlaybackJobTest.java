/*
 * Plays a three-frame animation with an mp3 on its sound track, watching
 * ToneMixerProvider.bytesPlayed, a count of audio bytes played, to tell whether sound is running.
 * Clicks on the ruler are sent as press and release events at the x for a given time, both while
 * playing and while stopped. The last play runs to the end unattended.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sound.ToneMixerProvider;

/**
 * Play runs the frames in real time with the sound track playing along, a click on the
 * time line's ruler goes to a time (while playing or stopped), Stop silences the sound, and
 * playback stops by itself at the end.
 */
public class PlaybackJobTest {
	@TempDir
	File dir;

	@Test
	void playGoToTimeAndStopWithSound() throws Exception {
		settings(dir);
		File mp3 = new File(dir, "tone.mp3");
		// The tone is copied out of the test resources into a real file, because AudioEntry is
		// given a File.
		Files.copy(getClass().getResourceAsStream("/com/t4l/audio/tone.mp3"), mp3.toPath());
		final VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		while (group.getCanvasCount() < 3) group.add(new VisualCanvas(400, 300));
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		AudioTrack track = new AudioTrack();
		track.add(new AudioEntry(0, mp3, "tone", 3));
		anim.add(track);
		final FRWindow w = open(anim);
		onEDT(() -> w.setVisible(true));

		final long before = ToneMixerProvider.bytesPlayed;
		act(w, w.actions.play);
		// Both the time and the byte count must move, so the test sees the sound playing and not
		// only the frames.
		waitFor(() -> w.timeline.getSelectedTime() > 0.5 && ToneMixerProvider.bytesPlayed > before, "time runs and the sound plays");

		clickRuler(w, 0.2);
		waitFor(() -> w.timeline.getSelectedTime() < 0.6, "a click on the ruler goes back while playing");
		act(w, w.actions.play);
		assertFalse(w.controller.isRunning());
		// The first pause lets audio already queued finish; the count must then stay the same over
		// the next half second.
		Thread.sleep(500);
		long stopped = ToneMixerProvider.bytesPlayed;
		Thread.sleep(500);
		assertEquals(stopped, ToneMixerProvider.bytesPlayed, "the sound stops with playback");

		clickRuler(w, 2.5);
		// The test relies on each frame lasting one second, so 2.5 s falls in the third frame.
		waitFor(() -> w.getCanvas() == group.getCanvas(2), "going to 2.5 s shows frame 3");
		assertEquals(2.5, w.timeline.getSelectedTime(), 0.05);
		act(w, w.actions.play);
		// Played from 2.5 s, a three-second animation stops by itself after about half a second.
		waitFor(() -> !w.controller.isRunning(), "playback stops at the end");
		assertEquals(group.getCanvas(2), w.getCanvas());
		close(w);
	}

	/** Presses the mouse on the time line's ruler at a time. */
	static void clickRuler(final FRWindow w, final double time) throws Exception {
		onEDT(() -> {
			// getX turns a time into the ruler's x; y 4 keeps the press near the top of the time
			// line, on the ruler.
			int x = ((FRTimelineUI) w.timeline.getUI()).getX(time);
			w.timeline.dispatchEvent(new MouseEvent(w.timeline, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, 4, 1, false));
			w.timeline.dispatchEvent(new MouseEvent(w.timeline, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, 4, 1, false));
		});
	}
}
