/*
 * Stores a sound's placement and playback settings as keyed values on a document node and reads
 * them back through getters that fall back to defaults when a key is missing or holds something
 * other than a Number. The defaults chain together: duration falls back to the clip length, clip
 * stop to the file's natural duration, fade-in to the clip start and fade-out to the clip stop. So
 * an entry given only a file and a start time plays the whole file once with no fades.
 * getVolumeFunction takes a snapshot of these values as a function of file position, which
 * playback applies to each sample.
 */
package com.t4l.audio;

import com.t4l.math.Function;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;

import java.io.File;

/**
 * A sound on an audio track: a file, the time it starts on the track and how long it lasts
 * there. The part of the file played (the clip) repeats until the duration is filled, fading in
 * from the clip start until the fade-in time and out from the fade-out time to the clip stop.
 * All clip and fade times are positions in the file, in seconds.
 */
public class AudioEntry extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public static final String FILE_KEY = "file";
	public static final String START_TIME_KEY = "start time";
	public static final String DURATION_KEY = "duration";
	public static final String CLIP_START_KEY = "clip start";
	public static final String CLIP_STOP_KEY = "clip stop";
	public static final String FADE_IN_KEY = "fade in";
	public static final String FADE_OUT_KEY = "fade out";
	public static final String DUCKING_KEY = "ducking";
	public static final String VOLUME_KEY = "volume";

	/** Used by cloneNode. */
	protected AudioEntry() {
	}

	/** An entry that plays the whole file once. */
	public AudioEntry(double startTime, File file, String name) {
		// The -1 leaves the duration key unset, so getDuration derives the duration from the clip.
		this(startTime, file, name, -1);
	}

	/**
	 * @param duration the time the entry lasts on the track; a negative value means the length of
	 *            the file.
	 */
	public AudioEntry(double startTime, File file, String name, double duration) {
		setValue(FILE_KEY, file, true);
		setValue(START_TIME_KEY, startTime, true);
		setName(name);
		// Only a non-negative duration is stored; otherwise the key stays absent and the
		// clip-length default applies.
		if (duration >= 0)
			setValue(DURATION_KEY, duration, true);
	}

	public AudioEntry(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(reader, context);
		loadNoChildren(reader, context, td);
	}

	@Override
	public String getXMLObjectType() {
		return "audio";
	}

	public File getFile() {
		return (File) getValue(FILE_KEY);
	}

	/** Replaces the file (for example with a resampled copy); clip and fade times are kept. */
	public void setFile(File file) {
		setValue(FILE_KEY, file);
	}

	/** The length of the file in seconds, or -1 if no toolkit can read it. */
	public double getNaturalDuration() {
		return AudioUtilities.getNaturalDuration(this);
	}

	private double getDouble(String key, double defaultValue) {
		Object v = getValue(key);
		// A missing value, or one that is not a Number, gives the default.
		return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
	}

	public double getStartTime() {
		return getDouble(START_TIME_KEY, 0);
	}

	public void setStartTime(double t) {
		setValue(START_TIME_KEY, t);
	}

	/** The time this entry lasts on its track; by default the length of the clip. */
	public double getDuration() {
		Object v = getValue(DURATION_KEY);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		// Example: a clip from 2 s to 5 s gives 3 s; a clip stop before its start gives 0 rather
		// than a negative length.
		return Math.max(0, getClipStopTime() - getClipStartTime());
	}

	public void setDuration(double d) {
		setValue(DURATION_KEY, d);
	}

	public Double getClipStartTime() {
		return getDouble(CLIP_START_KEY, 0);
	}

	/** By default the end of the file. */
	public Double getClipStopTime() {
		Object v = getValue(CLIP_STOP_KEY);
		// The natural duration is -1 for an unreadable file, so it is clamped to 0 to keep the
		// clip stop non-negative.
		return v instanceof Number ? ((Number) v).doubleValue() : Math.max(0, getNaturalDuration());
	}

	/** Where the fade-in ends; by default the clip start (no fade). */
	public Double getFadeInTime() {
		Object v = getValue(FADE_IN_KEY);
		return v instanceof Number ? ((Number) v).doubleValue() : getClipStartTime();
	}

	/** Where the fade-out begins; by default the clip stop (no fade). */
	public Double getFadeOutTime() {
		Object v = getValue(FADE_OUT_KEY);
		return v instanceof Number ? ((Number) v).doubleValue() : getClipStopTime();
	}

	/** Whether this sound lowers while the movie's ducking curve asks for quiet. */
	public boolean isDucking() {
		return Boolean.TRUE.equals(getValue(DUCKING_KEY));
	}

	/**
	 * The volume (0-1) at a position in the file: the entry's volume times the fade-in and
	 * fade-out ramps.
	 */
	public Function getVolumeFunction() {
		// All values are captured once, so later changes to the entry do not alter a function
		// already returned.
		final double volume = getDouble(VOLUME_KEY, 1);
		final double clipStart = getClipStartTime(), clipStop = getClipStopTime();
		final double fadeIn = getFadeInTime(), fadeOut = getFadeOutTime();
		return new Function() {
			public double evaluate(double t) {
				double v = volume;
				// Example: clipStart 1, fadeIn 3, t 2 gives a factor of 0.5; positions before the
				// clip start clamp to 0, and a fade-in equal to the clip start skips the ramp and
				// so avoids dividing by zero.
				if (fadeIn > clipStart && t < fadeIn)
					v *= Math.max(0, (t - clipStart) / (fadeIn - clipStart));
				// Example: fadeOut 8, clipStop 10, t 9.5 gives a factor of 0.25; the strict
				// comparison skips the ramp when the fade-out equals the clip stop.
				if (fadeOut < clipStop && t > fadeOut)
					v *= Math.max(0, (clipStop - t) / (clipStop - fadeOut));
				return v;
			}
		};
	}
}
