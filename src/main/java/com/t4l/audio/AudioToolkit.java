/*
 * Base for playback back-ends: it holds the file suffixes a toolkit reads and declares the play,
 * duration, stop, queue and record operations each subclass supplies. Play results are shared
 * constant Playback objects, split into good ones (played or stopped) and bad ones (unsupported or
 * error). PlaybackCancellable lets a playing thread notice a stop without the toolkit tracking
 * anything: it remembers the last stop time and trace AudioUtilities reported for the entry when
 * it was made, and any later change counts as a cancellation.
 */
package com.t4l.audio;

import com.t4l.audio.AudioPlaybackPlan.PlaybackIteration;
import com.t4l.io.MiscIO;

import java.awt.Component;
import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * A way to play, measure and queue sounds. AudioUtilities asks its registered toolkits in turn.
 */
public abstract class AudioToolkit {

	/** The result of a request to play. */
	public static abstract class Playback {
		private final String name;

		Playback(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** The sound was played, completely or until it was stopped. */
	public static class GoodPlayback extends Playback {
		/**
		 * The private constructors make these constants the only instances, so results can be
		 * compared by identity or equals.
		 */
		public static final GoodPlayback SUCCESSFUL = new GoodPlayback("successful");
		public static final GoodPlayback PREMATURE_STOP = new GoodPlayback("premature stop");

		private GoodPlayback(String name) {
			super(name);
		}
	}

	/** The sound could not be played. */
	public static class BadPlayback extends Playback {
		public static final BadPlayback UNSUPPORTED = new BadPlayback("unsupported");
		public static final BadPlayback ERROR = new BadPlayback("error");

		private BadPlayback(String name) {
			super(name);
		}
	}

	/** The kind of data a sound file holds. */
	public static enum Type {
		SOUND
	}

	/**
	 * Cancelled once AudioUtilities.stop is called for the entry's file after this object was
	 * made (AudioUtilities records a new time and stack trace on every call).
	 */
	public static class PlaybackCancellable {
		/**
		 * The values captured at construction are what isCancelled compares against; they are
		 * never updated, so once cancelled a cancellable stays cancelled while new stops keep
		 * coming.
		 */
		final AudioEntry entry;
		final long stopTime;
		final String stopTrace;

		public PlaybackCancellable(AudioEntry entry) {
			this.entry = entry;
			stopTime = AudioUtilities.stopLastCalledAt(entry);
			stopTrace = AudioUtilities.stopLastCalled(entry);
		}

		public boolean isCancelled() {
			// The trace is compared by reference, not by content, so a newly recorded call counts
			// even if its text matches the old one.
			return AudioUtilities.stopLastCalledAt(entry) != stopTime || AudioUtilities.stopLastCalled(entry) != stopTrace;
		}
	}

	private final String[] fileSuffixes;

	/** A toolkit that reads no file types. */
	public AudioToolkit() {
		this(new String[0]);
	}

	/** A toolkit that reads files with these suffixes (without the dot). */
	public AudioToolkit(String[] fileSuffixes) {
		// The suffix array is copied in and out so callers cannot change which files this toolkit
		// accepts.
		this.fileSuffixes = fileSuffixes.clone();
	}

	public String[] getReadableFileSuffixes() {
		return fileSuffixes.clone();
	}

	/** Whether the file's suffix is one this toolkit reads (ignoring case). */
	public boolean isSupported(File file) {
		// A file without a suffix is never supported.
		String suffix = MiscIO.getSuffix(file);
		if (suffix == null)
			return false;
		// Matching ignores case, so a "WAV" file matches the suffix "wav".
		for (String s : fileSuffixes)
			if (s.equalsIgnoreCase(suffix))
				return true;
		return false;
	}

	/** Plays one iteration of a plan, blocking until it ends or is stopped. */
	public abstract Playback play(AudioEntry audioEntry, PlaybackIteration iteration);

	public abstract void shutdown();

	/** The length of the entry's file in seconds. */
	public abstract double getNaturalDuration(AudioEntry audio) throws Exception;

	/** Stops the entry if this toolkit plays it; returns whether it did. */
	public abstract boolean stop(AudioEntry audio) throws Exception;

	/** The kind of data in the entry's file, or null if unknown to this toolkit. */
	public abstract Type getDataType(AudioEntry audio);

	/** Records a new entry, or returns null if this toolkit does not record. */
	public abstract AudioEntry record(Component host) throws UnsupportedOperationException, UnsupportedEncodingException;

	/** Prepares the entry so it can start playing without delay; returns whether it could. */
	public abstract boolean queueClip(AudioEntry audio);

	public abstract void removeFromQueue(AudioEntry audio);

	public abstract boolean isQueued(AudioEntry audio);

	public abstract void clearQueue();
}
