/*
 * Records about one second through JavaAudioRecorder and checks that the file holds a loud signal.
 * It then resamples the entry at low quality and plays it back. The same AudioEntry is used
 * throughout: after resampleAudioEntry, its file reads at 11025 Hz, and that is the file that gets
 * played.
 */
package com.t4l.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.util.Properties;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Record narration on the sound-card stand-in, resample it as the record sheet does, play it. */
public class JavaAudioRecorderTest {

	@Test
	public void testRecordResampleAndPlay(@TempDir File dir) throws Exception {
		PreferenceManager.roaming = new PreferenceManager(new File(dir, "prefs"), new Properties());
		AudioRecorder recorder = new JavaAudioRecorder();
		recorder.startRecording();
		Thread.sleep(1000);
		recorder.stopRecording();
		AudioEntry recorded = recorder.getAudioEntry();
		assertNotNull(recorded);
		assertEquals(1.0, recorded.getNaturalDuration(), 0.15);

		// the recording holds the stand-in's tone, not silence
		try (AudioInputStream in = AudioSystem.getAudioInputStream(recorded.getFile())) {
			// Room for 4410 two-byte samples. read may return fewer, so the loop below stops at n.
			byte[] b = new byte[4410 * 2];
			int n = in.read(b);
			int peak = 0;
			for (int i = 0; i + 1 < n; i += 2)
				peak = Math.max(peak, Math.abs((short) ((b[i + 1] << 8) | (b[i] & 0xff))));
			// A peak above 5000 separates a real tone from silence or low noise.
			assertTrue(peak > 5000, "peak " + peak);
		}

		AudioUtilities.resampleAudioEntry(recorded, AudioUtilities.VALUE_QUALITY_LOW);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(recorded.getFile())) {
			assertEquals(11025, in.getFormat().getSampleRate(), 0);
		}

		long t = System.currentTimeMillis();
		// Playing with null arguments must succeed. Taking over 700 ms for a recording of about 1
		// s shows the call blocks for roughly the sound's length.
		assertEquals(AudioToolkit.GoodPlayback.SUCCESSFUL, AudioUtilities.play(recorded, null, null));
		// the stand-in plays at the real rate
		assertTrue(System.currentTimeMillis() - t > 700);
	}
}
