/*
 * The play head of a Frames window and its listeners. The duration is read from the window's
 * animation on each call, so it follows edits. Painting and mouse handling come from the UI set in
 * the constructor.
 */
package com.t4l.frames;

import com.t4l.visual.animation.VisualTreeAnimation;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The time line of a Frames window: the frames and sound tracks laid out along time, and the
 * selected time (the play head). Its look and mouse handling are in FRTimelineUI.
 */
public class FRTimeline extends JComponent {
	private static final long serialVersionUID = 1L;

	final FRWindow window;
	private double selectedTime = 0;
	/**
	 * Copied to an array before notifying, so a listener can add another listener during a
	 * notification without breaking the loop.
	 */
	private final Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public FRTimeline(FRWindow window) {
		this.window = window;
		setUI(new FRTimelineUI());
	}

	public double getSelectedTime() {
		return selectedTime;
	}

	/** Moves the play head (clamped to the duration) and tells the listeners. */
	public void setSelectedTime(double t) {
		// With a duration of 8, 9.5 becomes 8 and -1 becomes 0; without an animation every time
		// becomes 0.
		t = Math.max(0, Math.min(t, getDuration()));
		// An unchanged time repaints nothing and fires no event.
		if (t == selectedTime) return;
		selectedTime = t;
		repaint();
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners.toArray(new ChangeListener[0]))
			l.stateChanged(e);
	}

	/** The length of the animation in seconds, 0 without one. */
	public double getDuration() {
		VisualTreeAnimation anim = window.getAnimation();
		return anim == null ? 0 : anim.getDuration();
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
}
