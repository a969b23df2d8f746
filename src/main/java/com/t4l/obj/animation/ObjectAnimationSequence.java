/*
 * Keeps an animation's settings in a Hashtable, turns a time within a frame into a progress
 * fraction, and paints a member transformed for that fraction. A caller first gets the fraction
 * from convertToFraction using the current time and the frame duration, then passes it to paint.
 * getValues, setValues and clone never hand out or take in the table itself, so edits made through
 * a copy do not reach the sequence.
 */
package com.t4l.obj.animation;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * How a member moves while its frame shows: an effect (a fade, fly, zoom or spin) that runs for a
 * duration after a delay. Times are seconds, or fractions of the frame's duration when
 * "relativeTime" is set. Settings are kept as a table of values (see the KEY constants).
 */
public class ObjectAnimationSequence implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final String KEY_ENABLED = "enabled", KEY_EFFECT = "effect", KEY_RELATIVE_TIME = "relativeTime",
			KEY_DURATION = "duration", KEY_DELAY = "delay", KEY_TRIGGER = "trigger";
	/** Trigger types: start with the frame, start on a click, or repeat while the frame shows. */
	public static final int TRIGGER_FRAME = 0, TRIGGER_CLICK = 1, TRIGGER_LOOP = 2;
	public static final String[] EFFECTS = { "fadeIn", "fadeOut", "flyInLeft", "flyInRight", "flyInTop",
			"flyInBottom", "flyOutLeft", "flyOutRight", "zoomIn", "zoomOut", "spin" };

	private Hashtable<String, Object> values = getDefaultValues();

	/**
	 * A new table is built on each call, so callers may change it freely.
	 */
	public static Hashtable<String, Object> getDefaultValues() {
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		v.put(KEY_ENABLED, Boolean.FALSE);
		v.put(KEY_EFFECT, EFFECTS[0]);
		v.put(KEY_RELATIVE_TIME, Boolean.TRUE);
		v.put(KEY_DURATION, Float.valueOf(1));
		v.put(KEY_DELAY, Float.valueOf(0));
		v.put(KEY_TRIGGER, Integer.valueOf(TRIGGER_FRAME));
		return v;
	}

	/** A copy of the settings. */
	public Hashtable<String, Object> getValues() {
		return new Hashtable<String, Object>(values);
	}

	/** Takes the given settings; with replace, settings not given go back to their defaults. */
	public void setValues(Hashtable<String, Object> v, boolean replace) {
		// A new table is built and swapped in, so a table returned earlier by getValues is not
		// affected.
		Hashtable<String, Object> n = replace ? getDefaultValues() : new Hashtable<String, Object>(values);
		n.putAll(v);
		values = n;
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals(values.get(KEY_ENABLED));
	}

	public void setEnabled(boolean b) {
		values.put(KEY_ENABLED, Boolean.valueOf(b));
	}

	public String getEffect() {
		return (String) values.get(KEY_EFFECT);
	}

	public int getTriggerType() {
		// Any Number is accepted, so an Integer or a Float stored through setValues both work.
		return ((Number) values.get(KEY_TRIGGER)).intValue();
	}

	public float getDuration() {
		return ((Number) values.get(KEY_DURATION)).floatValue();
	}

	public float getDelay() {
		return ((Number) values.get(KEY_DELAY)).floatValue();
	}

	public boolean isRelativeTime() {
		return Boolean.TRUE.equals(values.get(KEY_RELATIVE_TIME));
	}

	/** Whether nothing differs from a new sequence. */
	public boolean isDefault() {
		// Stored objects are compared with equals, so a duration stored as Double 1.0 does not
		// match the default Float 1.
		return values.equals(getDefaultValues());
	}

	/**
	 * How far the effect has run (0 to 1) at a time in seconds into a frame lasting
	 * frameDuration; a looping effect starts over each time it ends.
	 */
	public float convertToFraction(float time, boolean loop, float frameDuration) {
		float scale = isRelativeTime() ? frameDuration : 1;
		// Example: relative time, duration 0.5, delay 0.25, a 4 s frame and time 2 give d = 2 and
		// t = 1, so the fraction is 0.5.
		float d = getDuration() * scale, t = time - getDelay() * scale;
		if (d <= 0)
			return t < 0 ? 0 : 1;
		float f = t / d;
		if (loop && f > 0)
			f -= (float) Math.floor(f);
		return Math.max(0, Math.min(1, f));
	}

	/** Paints the member as it is at this point of the effect. */
	public void paint(Graphics2D g, VisualMember member, float fraction) {
		String e = getEffect();
		boolean in = !e.endsWith("Out");
		// k is how far the member still is from its resting place: 1 at the start of an in effect
		// and 0 at its end, and the reverse for an out effect.
		float k = in ? 1 - fraction : fraction;
		Rectangle2D b = member.getBounds();
		VisualCanvas c = member.getCanvas();
		// Without a canvas, the member's own far edges are used as the canvas size.
		double w = c == null ? b.getMaxX() : c.getWidth(), h = c == null ? b.getMaxY() : c.getHeight();
		// The method draws on a copy of the graphics so the transform and composite do not leak to
		// the caller; the copy is disposed at the end.
		g = (Graphics2D) g.create();
		float alpha = 1;
		if (e.startsWith("fade")) {
			// fadeIn at fraction 0.25 has k = 0.75 and paints at alpha 0.25.
			alpha = 1 - k;
		} else if (e.endsWith("Left")) {
			// At k = 1 the shift equals the right edge, which moves the member just past the left
			// side; the other fly effects do the same toward their own edge.
			g.translate(-k * b.getMaxX(), 0);
		} else if (e.endsWith("Right")) {
			g.translate(k * (w - b.getMinX()), 0);
		} else if (e.endsWith("Top")) {
			g.translate(0, -k * b.getMaxY());
		} else if (e.endsWith("Bottom")) {
			g.translate(0, k * (h - b.getMinY()));
		} else if (e.startsWith("zoom")) {
			// The member is scaled about its centre, and the floor of 0.001 keeps the transform
			// invertible when k reaches 1.
			double s = Math.max(0.001, 1 - k);
			g.translate(b.getCenterX(), b.getCenterY());
			g.scale(s, s);
			g.translate(-b.getCenterX(), -b.getCenterY());
		} else if (e.equals("spin")) {
			// Spin uses the fraction directly, making one full turn over the effect.
			g.rotate(2 * Math.PI * fraction, b.getCenterX(), b.getCenterY());
		}
		if (alpha < 1) {
			Composite old = g.getComposite();
			// Any existing alpha is multiplied in: a context already at 0.5 drawing at 0.5 gives
			// 0.25.
			float a = old instanceof AlphaComposite ? ((AlphaComposite) old).getAlpha() : 1;
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, a * alpha)));
		}
		member.paint(VisualCanvas.DEFAULT_TICK, g, false, true, false);
		g.dispose();
	}

	@Override
	public ObjectAnimationSequence clone() {
		ObjectAnimationSequence s = new ObjectAnimationSequence();
		// The table is copied, but the values stored in it are shared.
		s.values = getValues();
		return s;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectAnimationSequence && ((ObjectAnimationSequence) obj).values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
