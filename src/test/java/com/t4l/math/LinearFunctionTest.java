/*
 * Checks LinearFunction, which maps values through the straight line between two given points:
 * forward, backward, and with a vertical line.
 */
package com.t4l.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LinearFunctionTest {
	@Test
	void mapsClockMillisToPlaybackSeconds() {
		// as FRController.start: system time st is timeline time t, st+1000 is t+1
		long st = 1765760000000L;
		double t = 3.25;
		LinearFunction f = new LinearFunction(st, t, st + 1000, t + 1.0);
		assertEquals(t, f.evaluate(st), 1e-9);
		assertEquals(t + 2.5, f.evaluate(st + 2500), 1e-9);
	}

	@Test
	void invertsAndReportsAnInfiniteSlope() {
		// as MagnificationPanel: fit zoom 0.5 is slider 0, zoom 10 is slider 100
		LinearFunction magToSlider = new LinearFunction(0.5, 0.0, 10.0, 100.0);
		// The slope is 100 / 9.5, about 10.526, so 1.0 maps to (1.0 - 0.5) x 10.526 = 5.263.
		assertEquals(5.263, magToSlider.evaluate(1.0), 0.001);
		assertEquals(1.0, magToSlider.evaluateInverse(magToSlider.evaluate(1.0)), 1e-9);
		// Both points share x = 10, so the slope is 100 / 0, which in double arithmetic is
		// infinite.
		assertTrue(Double.isInfinite(new LinearFunction(10.0, 0.0, 10.0, 100.0).slope));
	}
}
