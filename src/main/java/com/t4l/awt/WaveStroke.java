/*
 * Builds a wavy copy of a shape's flattened outline and strokes that copy with an ordinary
 * BasicStroke, so width, caps, joins and dashes all apply to the wave.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/** A stroke that draws a sine wave along the path instead of a straight line. */
public class WaveStroke implements java.awt.Stroke, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final float width, waveLength, amplitude, dashPhase;
	private final int cap, join;
	private final float[] dash;

	public WaveStroke(float width, float waveLength, float amplitude) {
		this(width, waveLength, amplitude, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, null, 0);
	}

	public WaveStroke(float width, float waveLength, float amplitude, int cap, int join, float[] dash, float dashPhase) {
		this.width = width;
		this.waveLength = waveLength;
		this.amplitude = amplitude;
		this.cap = cap;
		this.join = join;
		this.dash = dash == null ? null : dash.clone();
		this.dashPhase = dashPhase;
	}

	public float getLineWidth() {
		return width;
	}

	public float getWaveAmplitude() {
		return amplitude;
	}

	public float getWaveLength() {
		return waveLength;
	}

	public Shape createStrokedShape(Shape s) {
		GeneralPath wave = new GeneralPath();
		// This is the sample spacing: sixteen points per wavelength, but never closer than half a
		// unit. For example, a wavelength of 4 gives a step of 0.5.
		float step = Math.max(0.5f, waveLength / 16);
		float[] c = new float[6];
		float lastX = 0, lastY = 0, moveX = 0, moveY = 0, dist = 0;
		for (PathIterator i = s.getPathIterator(null, 0.5); !i.isDone(); i.next()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				lastX = moveX = c[0];
				lastY = moveY = c[1];
				// The phase restarts at every subpath, so each subpath begins on its centre line.
				dist = 0;
				wave.moveTo(lastX, lastY);
				continue;
			}
			float x = type == PathIterator.SEG_CLOSE ? moveX : c[0];
			float y = type == PathIterator.SEG_CLOSE ? moveY : c[1];
			float dx = x - lastX, dy = y - lastY;
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			if (len > 0) {
				float nx = -dy / len, ny = dx / len;
				// Steps run past len and are clamped to it, so a segment's end point is always
				// sampled. dist carries the phase from one segment to the next.
				for (float t = step; t < len + step; t += step) {
					float u = Math.min(t, len);
					// The offset runs along the left-hand normal (nx, ny). amplitude is the
					// peak-to-peak height, which is why it is halved.
					float off = (float) (amplitude / 2 * Math.sin(2 * Math.PI * (dist + u) / waveLength));
					wave.lineTo(lastX + dx * u / len + nx * off, lastY + dy * u / len + ny * off);
				}
				dist += len;
			}
			lastX = x;
			lastY = y;
		}
		return new BasicStroke(width, cap, join, 10, dash, dashPhase).createStrokedShape(wave);
	}
}
