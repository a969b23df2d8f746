package com.t4l.animation;

import com.t4l.audio.AudioEntry;

/**
 * An animation that also carries sounds, which a movie writer adds as audio tracks.
 */
public interface BricAwareAnimation extends Animation {
	/** The sounds of this animation, with their start times on its timeline. */
	AudioEntry[] getAudioEntries();
}
