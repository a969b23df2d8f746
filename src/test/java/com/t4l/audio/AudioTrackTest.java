/*
 * Plays an MP3 file through AudioEntry and AudioTrack and measures playback by the
 * ToneMixerProvider.bytesPlayed counter. The resource is copied to a temporary file first, because
 * AudioEntry takes a File. Playing must make the counter grow, and after stop it must stay still.
 */
package com.t4l.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sound.ToneMixerProvider;

/** Sounds play along with the timeline and stop with it; MP3 files from the library play. */
public class AudioTrackTest {

	@Test
	public void testTrackPlaysFromTimeAndStops(@TempDir File dir) throws Exception {
		PreferenceManager.roaming = new PreferenceManager(new File(dir, "prefs"), new Properties());
		File mp3 = new File(dir, "tone.mp3");
		Files.copy(getClass().getResourceAsStream("tone.mp3"), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AudioEntry song = new AudioEntry(0, mp3, "tone");
		assertEquals(1.0, song.getNaturalDuration(), 0.1);
		assertTrue(AudioUtilities.getWaveform(song, 100).getBounds().width > 50);

		// repeated to fill 5 s; playing from 1 s into the timeline
		AudioEntry loop = new AudioEntry(0, mp3, "loop", 5);
		// A 1 s file looped to fill 5 s should give 5 iterations, give or take one.
		assertEquals(5, new AudioPlaybackPlan(loop, true).getIterations().length, 1);
		AudioTrack track = new AudioTrack();
		track.add(loop);
		long before = ToneMixerProvider.bytesPlayed;
		// A start time one second in the past starts the track as if 1 s of the timeline had
		// already passed.
		track.play(System.currentTimeMillis() - 1000);
		Thread.sleep(1500);
		long during = ToneMixerProvider.bytesPlayed;
		assertTrue(during > before, "nothing played");
		track.stop();
		// Waits after stop so any audio already queued can drain before the counter is sampled; it
		// must then stay unchanged for a further second.
		Thread.sleep(1500);
		long after = ToneMixerProvider.bytesPlayed;
		Thread.sleep(1000);
		assertEquals(after, ToneMixerProvider.bytesPlayed, "still playing after stop");
	}
}
