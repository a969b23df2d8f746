/*
 * Scales a sound-carrying animation and returns the source's sounds unchanged, since scaling
 * alters only the picture and not the timeline.
 */
package com.t4l.animation;

import com.t4l.audio.AudioEntry;

/**
 * A ScaledAnimation that keeps the sounds of the animation it scales.
 */
public class ScaledBricAwareAnimation extends ScaledAnimation implements BricAwareAnimation {

	public ScaledBricAwareAnimation(BricAwareAnimation source, boolean keepAspectRatio, int width, int height, boolean bicubic) {
		super(source, keepAspectRatio, width, height, bicubic);
	}

	public AudioEntry[] getAudioEntries() {
		return ((BricAwareAnimation) source).getAudioEntries();
	}
}
