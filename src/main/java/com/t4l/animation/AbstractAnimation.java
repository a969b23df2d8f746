/*
 * A base for animations that gives getLength from the frame lengths, plus a static helper that
 * gathers a BricAwareAnimation's sounds in time order.
 */
package com.t4l.animation;

import com.t4l.audio.AudioEntry;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A base for animations, with the helper that collects an animation's sounds.
 */
public abstract class AbstractAnimation implements Animation {

	/** Orders entries by start time, then duration; distinct entries never compare equal. */
	private static final Comparator<AudioEntry> START_ORDER = new Comparator<AudioEntry>() {
		public int compare(AudioEntry a, AudioEntry b) {
			int k = Double.compare(a.getStartTime(), b.getStartTime());
			if (k == 0)
				k = Double.compare(a.getDuration(), b.getDuration());
			// The identity hash breaks ties so two different entries with the same start and
			// duration both stay in the TreeSet, which would drop one whose comparison returned
			// zero.
			if (k == 0 && a != b)
				k = System.identityHashCode(a) < System.identityHashCode(b) ? -1 : 1;
			return k;
		}
	};

	/**
	 * Returns the sounds of a BricAwareAnimation sorted by start time (an empty set for other
	 * animations). Unless <code>includeOutsideSounds</code> is true, sounds that are empty or start
	 * at or after the end of the animation are left out.
	 */
	public static SortedSet<AudioEntry> getAudioEntries(Animation animation, boolean includeOutsideSounds) {
		SortedSet<AudioEntry> set = new TreeSet<AudioEntry>(START_ORDER);
		if (!(animation instanceof BricAwareAnimation))
			return set;
		AudioEntry[] entries = ((BricAwareAnimation) animation).getAudioEntries();
		double length = animation.getLength();
		for (AudioEntry e : entries) {
			// For example, in a 10 s animation an entry starting at 9.5 s is kept, while one
			// starting at 10 s or with zero duration is dropped.
			if (includeOutsideSounds || (e.getDuration() > 0 && e.getStartTime() < length))
				set.add(e);
		}
		return set;
	}

	/** Sums the frame lengths in milliseconds. */
	public double getLength() {
		long sum = 0;
		// Each frame's length is asked for in milliseconds and summed as a long. Frames of 40, 40
		// and 20 ms give 0.1 seconds.
		for (int a = 0; a < getFrameCount(); a++)
			sum += getFrameLength(a, 1000);
		return sum / 1000.0;
	}
}
