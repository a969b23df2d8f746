/*
 * Tracks sound previews in one concurrent set shared by all callers. play registers an entry and
 * plays it on a daemon thread that removes the entry when playback ends. stop removes and halts
 * one entry, and stopAll does the same for every registered entry.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Previews sounds being edited; stopAll silences every preview (before saving, for example).
 */
public class AudioEntryEditor {
	private static final Set<AudioEntry> playing = ConcurrentHashMap.newKeySet();

	/** Plays the entry from its beginning on a new thread, replacing any preview of it. */
	public static void play(final AudioEntry entry) {
		stop(entry);
		// Added before the thread starts, so isPlaying is true at once.
		playing.add(entry);
		Thread t = new Thread("Preview " + entry.getName()) {
			@Override
			public void run() {
				try {
					AudioUtilities.play(entry, null, null);
				} catch (Throwable e) {
					ErrorManager.println(e);
				} finally {
					playing.remove(entry);
				}
			}
		};
		// Daemon threads do not keep the JVM alive for an unfinished preview.
		t.setDaemon(true);
		t.start();
	}

	public static boolean isPlaying(AudioEntry entry) {
		return playing.contains(entry);
	}

	public static void stop(AudioEntry entry) {
		// Only entries still registered are stopped, so stopping the same entry twice calls
		// AudioUtilities.stop once.
		if (playing.remove(entry))
			AudioUtilities.stop(entry);
	}

	/** Stops every preview. */
	public static void stopAll() {
		// Iterates over a copy because stop removes entries from the set.
		for (AudioEntry entry : playing.toArray(new AudioEntry[0]))
			stop(entry);
	}
}
