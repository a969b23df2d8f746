/*
 * Tests zooming with the magnification bar's buttons, its slider and the View actions. Fitting the
 * frame to the window is the slider's 0 and the lowest zoom, and the slider's top is ten times.
 * Checks that mix the zoom with the bar's state run through edt, which evaluates them on the event
 * thread between events. This keeps them from seeing a zoom the bar has not caught up with yet.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.util.Strings;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The magnification bar's buttons and slider and the View menu zoom the frame; the frame
 * fitted to the window is the slider's low end, ten times its size the high end.
 */
public class ZoomJobTest {
	@TempDir
	File dir;

	@Test
	void zoomInOutFitAndSlide() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		final MagnificationPanel bar = find(w, MagnificationPanel.class, p -> true);
		final JSlider slider = find(bar, JSlider.class, s -> true);
		// The buttons are found by their text, taken from the same resource keys the window uses.
		final AbstractButton in = find(bar, AbstractButton.class, b -> Strings.Get("FRWindow.zoomIn").equals(b.getText()));
		final AbstractButton out = find(bar, AbstractButton.class, b -> Strings.Get("FRWindow.zoomOut").equals(b.getText()));
		// Checked on the event thread: off it, a check can land after a zoom is set but before the bar follows it.
		waitFor(() -> edt(() -> in.isEnabled() && w.preview.getZoom() == w.preview.getZoom("ZOOM TO FIT")), "fitted at first, zoom controls live");
		final double fit = w.preview.getZoom();
		// Slider value 0 is the fitted zoom.
		assertEquals(0, slider.getValue());
		// At the fitted size there is nothing to zoom out to, so the out button is off.
		assertFalse(edt(() -> out.isEnabled()), "nothing below the fitted size");

		onEDT(() -> in.doClick());
		waitFor(() -> w.preview.getZoom() > fit && slider.getValue() > 0 && out.isEnabled(), "zoomed in, slider follows");
		final double zoomed = w.preview.getZoom();
		onEDT(() -> in.doClick());
		waitFor(() -> w.preview.getZoom() > zoomed, "zoomed in again");
		onEDT(() -> out.doClick());
		// One step out returns exactly to the zoom after the first step in.
		waitFor(() -> Math.abs(w.preview.getZoom() - zoomed) < 1e-9, "zoomed out one step");

		onEDT(() -> slider.setValue(slider.getMaximum()));
		waitFor(() -> edt(() -> Math.abs(w.preview.getZoom() - 10) < 1e-6), "the slider's top is ten times");
		// At ten times, the in button is off.
		assertFalse(edt(() -> in.isEnabled()));

		act(w, w.actions.zoomTo100);
		// The zoom-to-100 action sets the zoom to 1.
		waitFor(() -> w.preview.getZoom() == 1, "actual size");
		act(w, w.actions.zoomToFit);
		waitFor(() -> edt(() -> w.preview.getZoom() == w.preview.getZoom("ZOOM TO FIT") && slider.getValue() == 0), "fitted again");
		assertTrue(edt(() -> in.isEnabled()));
		close(w);
	}

	/** The condition as the event thread sees it between events. */
	static boolean edt(BooleanSupplier c) {
		// The one-element array lets the lambda hand its result out.
		final boolean[] r = new boolean[1];
		try {
			onEDT(() -> r[0] = c.getAsBoolean());
		} catch (Exception e) {
			// onEDT's exceptions are wrapped so that edt fits inside the BooleanSupplier lambdas
			// passed to waitFor.
			throw new IllegalStateException(e);
		}
		return r[0];
	}
}
