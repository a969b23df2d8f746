/*
 * Plays MP3 files through JLayer by converting the iteration's span of the file into MP3 frame
 * indices, using a per-frame time found by scanning every frame header. Because the player's play
 * call blocks, a watcher thread polls the cancellable and closes the player to stop it. Durations
 * come from the same scan.
 */
package com.t4l.audio;

import com.t4l.audio.AudioPlaybackPlan.PlaybackIteration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Plays MP3 files with the JLayer decoder (whole MP3 frames, no volume changes).
 */
public class JLayerAudioToolkit extends SimpleAudioPlayerToolkit {

	public JLayerAudioToolkit() {
		super(new String[] { "mp3" });
	}

	/** Returns {frame count, milliseconds per frame} of an MP3 file. */
	static float[] scan(File file) throws Exception {
		// Every frame header is read; the time kept is the last frame's, and an empty file gives
		// {0, 0}.
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			Bitstream bits = new Bitstream(in);
			float ms = 0;
			int count = 0;
			for (Header h; (h = bits.readFrame()) != null; bits.closeFrame()) {
				ms = h.ms_per_frame();
				count++;
			}
			return new float[] { count, ms };
		}
	}

	@Override
	protected Playback play(File file, PlaybackIteration iteration, final PlaybackCancellable cancellable) throws Exception {
		float msPerFrame = scan(file)[1];
		// Zero when the scan found no frames.
		if (msPerFrame <= 0)
			return BadPlayback.UNSUPPORTED;
		iteration.blockUntilStarts(cancellable);
		long missed = Math.max(0, System.currentTimeMillis() - iteration.systemStartTime);
		// Lateness past the start time is added so that audio which should already have played is
		// skipped: 2 s plus 130 ms missed at 26.122 ms per frame gives frame 81.
		int start = (int) ((iteration.audioStartTime * 1000 + missed) / msPerFrame);
		int end = (int) (iteration.audioStopTime * 1000 / msPerFrame);
		if (end <= start)
			return GoodPlayback.SUCCESSFUL;
		final AdvancedPlayer player = new AdvancedPlayer(new BufferedInputStream(new FileInputStream(file)));
		Thread watcher = new Thread("JLayer stop watcher") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					// Polls every 20 ms; closing the player ends the blocking play call.
					if (cancellable.isCancelled()) {
						player.close();
						return;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		try {
			player.play(start, end);
		} finally {
			// Runs on both normal and failed ends, so the watcher never outlives the playback.
			watcher.interrupt();
			player.close();
		}
		// A stop recorded while the last frames played is also reported as a premature stop.
		return cancellable.isCancelled() ? GoodPlayback.PREMATURE_STOP : GoodPlayback.SUCCESSFUL;
	}

	@Override
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		if (!isSupported(audio.getFile()))
			return -1;
		float[] f = scan(audio.getFile());
		// Frame count times milliseconds per frame, converted to seconds.
		return f[0] * f[1] / 1000.0;
	}
}
