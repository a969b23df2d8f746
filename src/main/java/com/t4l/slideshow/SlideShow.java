/*
 * A show counts as playing only when a current full-screen window exists and is showing, so a
 * dismissed one counts as stopped.
 */
package com.t4l.slideshow;

/**
 * Shows are played in a FullScreenWindow.
 */
public class SlideShow {
	private SlideShow() {
	}

	/** Whether a show is on screen now. */
	public static boolean isPlaying() {
		FullScreenWindow w = FullScreenWindow.getFullScreenWindow();
		return w != null && w.isShowing();
	}
}
