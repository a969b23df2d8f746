/*
 * The default Java Sound toolkit. play decodes the file to PCM, opens a playback line, waits for
 * the iteration's start, skips to where playback should now be and copies bytes in chunks,
 * checking for cancellation between writes. The other operations do little: stopping relies on the
 * cancellable, recording is not offered, and queueing is only a suffix check.
 */
package com.t4l.audio;

import com.t4l.audio.AudioPlaybackPlan.PlaybackIteration;
import com.t4l.audio.AudioPlaybackPlan.PrematureStop;
import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * A plain Java Sound player: copies the clip's bytes from the file to a playback line, with no
 * volume changes. Used when stream playback is not.
 */
public class SimpleAudioPlayerToolkit extends AudioToolkit {

	public SimpleAudioPlayerToolkit() {
		this(new String[] { "wav", "aif", "aiff", "au" });
	}

	protected SimpleAudioPlayerToolkit(String[] suffixes) {
		super(suffixes);
	}

	@Override
	public Playback play(AudioEntry entry, PlaybackIteration iteration) {
		if (!isSupported(entry.getFile()))
			return BadPlayback.UNSUPPORTED;
		try {
			// The cancellable is made before playing, so only stops recorded after this call
			// cancel it.
			return play(entry.getFile(), iteration, new PlaybackCancellable(entry));
		} catch (PrematureStop e) {
			// Thrown while waiting for the start; it counts as a good, stopped playback.
			return GoodPlayback.PREMATURE_STOP;
		} catch (Exception e) {
			ErrorManager.println(e);
			return BadPlayback.ERROR;
		}
	}

	/** Plays the file's part of the iteration, until the end or until cancelled. */
	protected Playback play(File file, PlaybackIteration iteration, PlaybackCancellable cancellable) throws Exception {
		try (AudioInputStream in = AudioInputStreamToolkit.convertToPCM(AudioSystem.getAudioInputStream(file))) {
			AudioFormat f = in.getFormat();
			SourceDataLine line = AudioSystem.getSourceDataLine(f);
			line.open(f);
			try {
				// The line is opened before the wait, so the time it takes to open does not delay
				// the start.
				iteration.blockUntilStarts(cancellable);
				long missed = Math.max(0, System.currentTimeMillis() - iteration.systemStartTime);
				// Example: start 1 s, 250 ms missed, 44100 Hz, 4-byte frames gives 55125 frames,
				// or 220500 bytes.
				long start = (long) ((iteration.audioStartTime + missed / 1000.0) * f.getFrameRate()) * f.getFrameSize();
				long stop = (long) (iteration.audioStopTime * f.getFrameRate()) * f.getFrameSize();
				PlaybackIteration.skipFully(in, start);
				line.start();
				// The buffer holds whole frames; with 6-byte frames it is 4092 bytes.
				byte[] buffer = new byte[4096 - 4096 % f.getFrameSize()];
				for (long pos = start; pos < stop;) {
					if (cancellable.isCancelled())
						return GoodPlayback.PREMATURE_STOP;
					// stop - pos stays a multiple of the frame size because both ends were set on
					// frame boundaries.
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, stop - pos));
					if (n <= 0)
						break;
					line.write(buffer, 0, n);
					pos += n;
				}
				// Drain lets the last bytes play before the close; a cancelled playback returns
				// without draining.
				line.drain();
			} finally {
				line.close();
			}
			return GoodPlayback.SUCCESSFUL;
		}
	}

	@Override
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(audio.getFile())) {
			return in.getFrameLength() / in.getFormat().getFrameRate();
		}
	}

	/** Playback stops itself once AudioUtilities records the stop. */
	@Override
	public boolean stop(AudioEntry audio) {
		// Always false; playback ends itself when its cancellable sees the stop.
		return false;
	}

	@Override
	public Type getDataType(AudioEntry audio) {
		return isSupported(audio.getFile()) ? Type.SOUND : null;
	}

	@Override
	public AudioEntry record(Component host) {
		return null;
	}

	@Override
	public boolean queueClip(AudioEntry audio) {
		// Reports success for any supported file but keeps nothing, so isQueued is always false.
		return isSupported(audio.getFile());
	}

	@Override
	public void removeFromQueue(AudioEntry audio) {
	}

	@Override
	public boolean isQueued(AudioEntry audio) {
		return false;
	}

	@Override
	public void clearQueue() {
	}

	@Override
	public void shutdown() {
	}
}
