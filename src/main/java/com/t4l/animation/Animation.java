/*
 * Lets exporters and wrappers ask for size, frame count and timing, and paint any frame by its
 * index.
 */
package com.t4l.animation;

import java.awt.Graphics2D;

/**
 * A sequence of frames of one size, each shown for its own length of time.
 */
public interface Animation {
	String getName();

	int getWidth();

	int getHeight();

	int getFrameCount();

	/** The length of a frame in units of 1/<code>timeScale</code> of a second. */
	int getFrameLength(int frameIndex, int timeScale);

	/** The total length in seconds. */
	double getLength();

	/** Paints a frame at the animation's own size, with the origin at its top-left corner. */
	void paint(Graphics2D g, int frameIndex);
}
