/*
 * Exports a four-frame animation with one sound to a movie through BricAnimationExporter, then
 * reads the result back with the external ffprobe tool. It also checks that failures come back as
 * IOException. TestAnimation supplies the size, frame durations and painting. writeTone makes the
 * WAV file that an AudioEntry points to. ffprobe runs the tool and returns its trimmed output. The
 * movie test is skipped when ffprobe cannot be started. Both tests first point
 * PreferenceManager.roaming at a folder inside the temporary directory, so each run gets its own
 * preferences.
 */
package com.t4l.animation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Make a movie: frames with their durations and a sound, read back by ffprobe. */
public class BricAnimationExporterTest {

	/** Four coloured frames of 500, 1000, 250 and 250 ms, with the given sounds. */
	static class TestAnimation extends AbstractAnimation implements BricAwareAnimation {
		/**
		 * Frame durations in milliseconds, 2000 in total, which gives the 2 s movie checked below.
		 */
		final int[] lengths = { 500, 1000, 250, 250 };
		final AudioEntry[] sounds;

		TestAnimation(AudioEntry... sounds) {
			this.sounds = sounds;
		}

		public String getName() {
			return "test";
		}

		public int getWidth() {
			return 160;
		}

		public int getHeight() {
			return 120;
		}

		public int getFrameCount() {
			return lengths.length;
		}

		public int getFrameLength(int frame, int timeScale) {
			// Converts milliseconds into the caller's time scale, multiplying before dividing so
			// integer division loses nothing for whole scales. For example, frame 1 at timeScale
			// 600 gives 1000 * 600 / 1000 = 600.
			return lengths[frame] * timeScale / 1000;
		}

		public void paint(Graphics2D g, int frame) {
			// The red channel steps 0, 60, 120, 180, so every frame has its own colour and stays
			// within 0 to 255 for four frames.
			g.setColor(new Color(60 * frame, 80, 200));
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		public AudioEntry[] getAudioEntries() {
			return sounds;
		}
	}

	/** A 440 Hz tone, 16-bit mono. */
	static File writeTone(File file, float seconds, float rate) throws Exception {
		// The sample count is truncated. For example, 3 s at 22050 Hz gives 66150 frames and
		// therefore 132300 bytes.
		int frames = (int) (seconds * rate);
		byte[] pcm = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			// An amplitude of 8000 stays well inside the signed 16-bit range, so the cast never
			// wraps.
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
			// Low byte first, then the high byte, to match the little-endian format built below.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		// 16-bit signed mono little-endian samples at the given rate; bigEndian false must agree
		// with the byte order written above.
		AudioFormat f = new AudioFormat(rate, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	static String ffprobe(File file, String... args) throws Exception {
		// Three fixed arguments plus the caller's. The array is then grown by one slot so the file
		// path goes last.
		String[] cmd = new String[args.length + 3];
		cmd[0] = "ffprobe";
		cmd[1] = "-v";
		cmd[2] = "error";
		System.arraycopy(args, 0, cmd, 3, args.length);
		cmd = Arrays.copyOf(cmd, cmd.length + 1);
		cmd[cmd.length - 1] = file.getAbsolutePath();
		// Standard error is merged into the output, so a failing run's messages become the
		// assertion message below.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// A nonzero exit status fails the test with the tool's own output as the message.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static boolean hasFFprobe() {
		try {
			// Any failure to start, or a nonzero status, counts as the tool being unavailable.
			return new ProcessBuilder("ffprobe", "-version").start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void testMovieFramesDurationsAndSound(@TempDir File dir) throws Exception {
		assumeTrue(hasFFprobe(), "ffprobe is not installed");
		PreferenceManager.roaming = new PreferenceManager(new File(dir, "prefs"), new Properties());
		// a 3 s sound starting at 0.5 s is cut at the end of the 2 s movie
		AudioEntry sound = new AudioEntry(0.5, writeTone(new File(dir, "tone.wav"), 3, 22050), "tone");
		File mov = new File(dir, "movie.mov");

		BricAnimationExporter.export(mov, new TestAnimation(sound), null);

		List<String> durations = Arrays.asList(ffprobe(mov, "-select_streams", "v", "-show_entries",
				"packet=duration_time", "-of", "csv=p=0").split("\\s+"));
		// Each video packet's duration must equal its frame length in seconds: 500, 1000, 250 and
		// 250 ms.
		assertEquals(Arrays.asList("0.500000", "1.000000", "0.250000", "0.250000"), durations);
		assertEquals("mjpeg,160,120", ffprobe(mov, "-select_streams", "v", "-show_entries", "stream=codec_name,width,height",
				"-of", "csv=p=0"));
		String audio = ffprobe(mov, "-select_streams", "a", "-show_entries", "stream=codec_name,sample_rate,start_time,duration",
				"-of", "csv=p=0");
		// The audio starts at 0.5 s. The 3 s tone is cut at the movie's 2.0 s end, so it lasts 2.0
		// - 0.5 = 1.5 s and keeps its 22050 Hz rate.
		assertEquals("pcm_s16le,22050,0.500000,1.500000", audio);
		// Only the leading digits are compared, since the total duration may carry extra decimals.
		assertTrue(ffprobe(mov, "-show_entries", "format=duration", "-of", "csv=p=0").startsWith("2.0"));
	}

	@Test
	public void testFailuresAreReported(@TempDir File dir) throws Exception {
		PreferenceManager.roaming = new PreferenceManager(new File(dir, "prefs"), new Properties());
		// a movie that cannot be written: its folder is missing
		assertThrows(IOException.class, () -> BricAnimationExporter.export(new File(dir, "missing/movie.mov"), new TestAnimation(), null));
		// a u-law sound, which no stream toolkit gives, cut to 1 s
		File ulaw = new File(dir, "ulaw.wav");
		// The 8000 Hz tone is converted to u-law encoding before writing, so the file holds a
		// non-PCM encoding.
		AudioSystem.write(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, AudioSystem.getAudioInputStream(writeTone(new File(dir, "tone.wav"), 2, 8000))),
				AudioFileFormat.Type.WAVE, ulaw);
		// Exporting this entry, whose last argument of 1 gives the 1 s cut, must raise IOException
		// rather than return a file.
		assertThrows(IOException.class, () -> AudioUtilities.getExportableAudioFile(new AudioEntry(0, ulaw, "x", 1), true, null));
	}
}
