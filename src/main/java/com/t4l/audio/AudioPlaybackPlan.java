/*
 * Turns an entry into a fixed array of iterations when the plan is built; each iteration maps a
 * span of the file to a track time and a wall-clock start. A toolkit plays each iteration by
 * waiting in blockUntilStarts and may read the file through filter. The stream that filter returns
 * trims the file to the iteration's byte range, scales 8- and 16-bit samples by the volume
 * function and reports file positions to listeners. execute runs the iterations in order on the
 * caller's thread and attaches the listener only while each one plays.
 */
package com.t4l.audio;

import com.t4l.math.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * How an entry is played against the clock: its clip (from the clip start to the clip stop time
 * of its file) is repeated until the entry's duration is filled, each repetition being one
 * iteration that starts at its own system time.
 */
public class AudioPlaybackPlan {

	/** Hears the progress of an iteration as its audio is read. */
	public static interface PlaybackIterationListener {
		/** @param audioTime the position in the audio file, in seconds. */
		void playbackProgress(PlaybackIteration iteration, double audioTime);
	}

	/** Thrown when playback is stopped before it begins. */
	public static class PrematureStop extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** One pass through (part of) the clip. */
	public static class PlaybackIteration {
		/** The position in the audio file where this iteration starts, in seconds. */
		public final double audioStartTime;
		/** The position in the audio file where this iteration stops, in seconds. */
		public final double audioStopTime;
		/** The time on the audio track at which this iteration starts, in seconds. */
		public final double trackStartTime;
		/** When this iteration starts, in System.currentTimeMillis() terms. */
		public final long systemStartTime;
		public final boolean includeDucking;
		/**
		 * The listener list is a Vector, and fireProgress notifies a copy of it, so listeners can
		 * be added or removed while an iteration is playing.
		 */
		private final Vector<PlaybackIterationListener> listeners = new Vector<PlaybackIterationListener>();

		PlaybackIteration(double audioStartTime, double audioStopTime, double trackStartTime, long systemStartTime,
				boolean includeDucking) {
			this.audioStartTime = audioStartTime;
			this.audioStopTime = audioStopTime;
			this.trackStartTime = trackStartTime;
			this.systemStartTime = systemStartTime;
			this.includeDucking = includeDucking;
		}

		public void addPlaybackListener(PlaybackIterationListener l) {
			// Duplicates are ignored so that a listener is notified once per block.
			if (!listeners.contains(l))
				listeners.add(l);
		}

		public void removePlaybackListener(PlaybackIterationListener l) {
			listeners.remove(l);
		}

		/** Converts a position in the audio file to the time on the audio track. */
		public double getAudioTrackTime(double audioTime) {
			// Example: an iteration starting at 2 s in the file and at 10 s on the track maps file
			// position 3.5 s to track time 11.5 s.
			return trackStartTime + audioTime - audioStartTime;
		}

		/** Sleeps until systemStartTime, checking the cancellable as it waits. */
		public void blockUntilStarts(AudioToolkit.PlaybackCancellable cancellable) throws PrematureStop {
			while (true) {
				if (cancellable != null && cancellable.isCancelled())
					throw new PrematureStop();
				// Sleeps in slices of at most 20 ms so that a cancellation is noticed within about
				// that time instead of after the whole wait.
				long wait = systemStartTime - System.currentTimeMillis();
				if (wait <= 0)
					return;
				try {
					Thread.sleep(Math.min(wait, 20));
				} catch (InterruptedException e) {
					// An interruption is treated the same as a stop.
					throw new PrematureStop();
				}
			}
		}

		/**
		 * Returns the part of a PCM stream (read from the beginning of the file) that this iteration
		 * plays, with every sample multiplied by <code>volume</code> evaluated at its position in
		 * the file. 8- and 16-bit samples are scaled; other sizes pass through unchanged.
		 */
		public AudioInputStream filter(AudioInputStream pcm, Function volume) throws IOException {
			AudioFormat f = pcm.getFormat();
			int frameSize = f.getFrameSize();
			// The frame index is truncated before it is multiplied by the frame size, so the
			// offsets fall on frame boundaries; for example, 1.5 s at 44100 frames/s with 4-byte
			// frames gives 66150 frames, or 264600 bytes.
			long start = (long) (audioStartTime * f.getFrameRate()) * frameSize;
			long stop = (long) (audioStopTime * f.getFrameRate()) * frameSize;
			// The stream must be at the file's beginning here; after the skip, VolumeStream's pos
			// starts at the same offset, so its times match positions in the file.
			skipFully(pcm, start);
			return new AudioInputStream(new VolumeStream(pcm, volume, start, stop), f, (stop - start) / frameSize);
		}

		/** Skips up to <code>bytes</code> bytes, stopping only at the end of the stream. */
		public static void skipFully(InputStream in, long bytes) throws IOException {
			while (bytes > 0) {
				// A skip that returns zero ends the loop, so it cannot spin at the end of the
				// stream; fewer bytes than asked may then be skipped.
				long k = in.skip(bytes);
				if (k <= 0)
					return;
				bytes -= k;
			}
		}

		void fireProgress(double audioTime) {
			for (PlaybackIterationListener l : listeners.toArray(new PlaybackIterationListener[0]))
				l.playbackProgress(this, audioTime);
		}

		@Override
		public String toString() {
			return "PlaybackIteration[ audio=" + audioStartTime + "-" + audioStopTime + " s, track=" + trackStartTime
					+ " s, systemStartTime=" + systemStartTime + ", ducking=" + includeDucking + "]";
		}

		/** Reads PCM bytes from <code>pos</code> up to <code>stop</code>, applying the volume. */
		class VolumeStream extends InputStream {
			final AudioInputStream in;
			final Function volume;
			final AudioFormat format;
			final int sampleBytes, frameSize;
			final boolean signed, bigEndian;
			long pos, stop;

			VolumeStream(AudioInputStream in, Function volume, long pos, long stop) {
				this.in = in;
				this.volume = volume;
				this.pos = pos;
				this.stop = stop;
				format = in.getFormat();
				sampleBytes = format.getSampleSizeInBits() / 8;
				frameSize = format.getFrameSize();
				signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
				bigEndian = format.isBigEndian();
			}

			@Override
			public int read() throws IOException {
				// Single-byte reads are refused because volume scaling works on whole samples
				// within whole frames.
				throw new IOException("frames must be read whole");
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Clamps the read to the bytes left in the range and rounds it down to whole
				// frames; when less than one frame remains, the iteration reports its end.
				len = (int) Math.min(len, stop - pos);
				len -= len % frameSize;
				if (len <= 0)
					return -1;
				int n = in.read(b, off, len);
				if (n <= 0)
					return -1;
				// The time is taken before pos advances, so progress reports the file position
				// where this block starts; pos / frameSize is integer division and gives the frame
				// index.
				double time = pos / frameSize / format.getFrameRate();
				if (volume != null)
					applyVolume(b, off, n);
				pos += n;
				fireProgress(time);
				return n;
			}

			private void applyVolume(byte[] b, int off, int n) {
				if (sampleBytes != 1 && sampleBytes != 2)
					return;
				// The first frame's index in the file plus i / frameSize gives each sample's
				// frame, so every channel of a frame gets the same factor, and lastTime means the
				// function is evaluated once per frame.
				long frame0 = pos / frameSize;
				double lastTime = -1, v = 1;
				for (int i = 0; i + sampleBytes <= n; i += sampleBytes) {
					double time = (frame0 + i / frameSize) / format.getFrameRate();
					if (time != lastTime) {
						v = Math.max(0, volume.evaluate(time));
						lastTime = time;
					}
					// A factor of exactly 1 leaves the bytes untouched.
					if (v == 1)
						continue;
					int p = off + i;
					if (sampleBytes == 1) {
						// Unsigned 8-bit samples are centred on zero before scaling, so quieter
						// means closer to the midpoint: 200 becomes 72, at 0.5 becomes 36 and is
						// stored back as 164.
						int s = signed ? b[p] : (b[p] & 0xff) - 128;
						s = clip((int) Math.round(s * v), -128, 127);
						b[p] = (byte) (signed ? s : s + 128);
					} else {
						// Picks which byte holds the high half according to the format's byte
						// order.
						int hi = bigEndian ? p : p + 1, lo = bigEndian ? p + 1 : p;
						// b[hi] is sign-extended, which gives a signed value directly; for
						// unsigned data, masking to 16 bits and subtracting 32768 re-centres it,
						// so 0xC000 (49152) becomes 16384.
						int s = (b[hi] << 8) | (b[lo] & 0xff);
						if (!signed)
							s = (s & 0xffff) - 32768;
						// The factor is only floored at 0, so a factor above 1 can overflow;
						// clipping keeps the result in 16-bit range.
						s = clip((int) Math.round(s * v), -32768, 32767);
						if (!signed)
							s += 32768;
						b[hi] = (byte) (s >> 8);
						b[lo] = (byte) s;
					}
				}
			}

			/** Skips by reading, so whole frames are skipped even when the source skips partly. */
			@Override
			public long skip(long n) throws IOException {
				n = Math.min(n, stop - pos);
				n -= n % frameSize;
				// Reads through a scratch buffer of at most 16 KB, so pos advances by exactly the
				// bytes consumed.
				byte[] scratch = new byte[(int) Math.min(n, 16 * 1024)];
				long done = 0;
				while (done < n) {
					int k = in.read(scratch, 0, (int) Math.min(scratch.length, n - done));
					if (k <= 0)
						break;
					done += k;
				}
				pos += done;
				return done;
			}

			@Override
			public int available() throws IOException {
				// Never reports more than is left of the iteration's range.
				return (int) Math.min(in.available(), stop - pos);
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		}
	}

	private static int clip(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	private final PlaybackIteration[] iterations;

	/** A plan that starts playing the entry now. */
	public AudioPlaybackPlan(AudioEntry entry, boolean includeDucking) {
		// Sets track zero so that the entry's start time falls on now: with a start time of 5 s,
		// track zero is 5000 ms ago, and the first iteration's system start is the current time.
		this(entry, System.currentTimeMillis() - (long) (1000 * entry.getStartTime()), includeDucking);
	}

	/**
	 * @param trackZero the system time (in ms) at which time zero of the audio track plays.
	 */
	public AudioPlaybackPlan(AudioEntry entry, long trackZero, boolean includeDucking) {
		double clipStart = entry.getClipStartTime().doubleValue();
		double clipLength = entry.getClipStopTime().doubleValue() - clipStart;
		double duration = entry.getDuration();
		Vector<PlaybackIteration> v = new Vector<PlaybackIteration>();
		// A clip of a millisecond or less gives no iterations, which keeps the loop below from
		// stepping by zero forever.
		if (clipLength > .001) {
			// Example: clip 2-5 s (length 3), duration 7.5 s, start 10 s gives iterations 2-5 s at
			// track 10 s, 2-5 s at track 13 s and 2-3.5 s at track 16 s; a remainder under 1 ms is
			// dropped.
			for (double t = 0; duration - t > .001; t += clipLength) {
				double trackStart = entry.getStartTime() + t;
				double stop = clipStart + Math.min(clipLength, duration - t);
				v.add(new PlaybackIteration(clipStart, stop, trackStart, trackZero + (long) (1000 * trackStart),
						includeDucking));
			}
		}
		iterations = v.toArray(new PlaybackIteration[v.size()]);
	}

	public PlaybackIteration[] getIterations() {
		// Only the array is copied; the iteration objects are shared with the plan.
		return iterations.clone();
	}

	/**
	 * Plays each iteration in turn through the toolkit, stopping at the first that does not end
	 * successfully.
	 */
	public AudioToolkit.Playback execute(AudioEntry entry, AudioToolkit toolkit, PlaybackIterationListener listener) {
		for (PlaybackIteration iteration : iterations) {
			if (listener != null)
				iteration.addPlaybackListener(listener);
			try {
				AudioToolkit.Playback p = toolkit.play(entry, iteration);
				// A premature stop or a bad result is returned at once, and the remaining
				// iterations are not played.
				if (!AudioToolkit.GoodPlayback.SUCCESSFUL.equals(p))
					return p;
			} finally {
				// Removing the listener in finally means it is detached even if play throws.
				if (listener != null)
					iteration.removePlaybackListener(listener);
			}
		}
		return AudioToolkit.GoodPlayback.SUCCESSFUL;
	}
}
