/*
 * Drives an FRWindow's capture workflow, each step on the event thread. The camera button enters
 * capture mode, and two synthetic presses on the preview's content panel capture two frames. A
 * time lapse set to 0.5 then captures more until the camera button is clicked again. Finally the
 * camera timer is stopped and a white image is fed in, so a painted center pixel shows whether the
 * onion skin draws the last capture over it. The helpers read frames from the visual root and
 * sample pixels from a frame's first child image or from an offscreen paint of the preview.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The library's camera button shows the camera in place of the frame; two clicks capture
 * two different frames, a time lapse captures more until the pulsing camera button stops it, and
 * the onion skin shows the last capture over the camera's picture.
 */
public class CaptureJobTest {
	@TempDir
	File dir;

	@Test
	void captureByHandThenTimeLapse() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		onEDT(() -> w.libraryPanel.getCameraButton().doClick());
		assertTrue(w.isCaptureMode());
		assertTrue(w.timeLapseInterval.isShowing(), "the capture controls show at once");

		final JComponent canvas = w.preview.getContentPanel();
		for (int i = 0; i < 2; i++)
			onEDT(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 50, 50, 1, false, MouseEvent.BUTTON1)));
		// The new window starts with one frame, so two presses should make three.
		waitFor(() -> frames(w).length == 3, "two frames are captured");
		// Indexes 1 and 2 are the two captures; a camera showing the same picture twice would fail
		// here.
		assertNotEquals(pixel(frames(w)[1]), pixel(frames(w)[2]), "the camera's pictures differ");

		onEDT(() -> w.timeLapseInterval.setValue(.5));
		act(w, w.actions.timeLapse);
		assertTrue(w.isDoingTimeLapse());
		assertEquals(Strings.Get("Frames.timeCaptureTip"), w.libraryPanel.getCameraButton().getToolTipText(), "the camera button says how to stop");
		waitFor(() -> frames(w).length >= 5, "the time lapse captures frames");
		onEDT(() -> w.libraryPanel.getCameraButton().doClick());
		assertFalse(w.isDoingTimeLapse(), "the pulsing camera button stops it");
		assertTrue(w.isCaptureMode());
		// Two waits of 800 ms: the first lets any capture already under way land, the second shows
		// the count stays put, where a running lapse at the interval set above would add more.
		Thread.sleep(800);
		final int n = frames(w).length;
		Thread.sleep(800);
		assertEquals(n, frames(w).length, "no more captures once stopped");

		// the camera shows plain white; with the onion skin on, the last capture shows through it
		onEDT(() -> {
			// Stopping the timer keeps the camera from replacing the white image set below.
			w.preview.cameraTimer.stop();
			// Selects the last capture, which the wait below expects to become the window's
			// canvas.
			w.getSelectionModel().setSelection(new com.t4l.tree.DocumentNode[] { frames(w)[n - 1] });
			BufferedImage white = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			// A new BufferedImage's graphics draw in white by default, so this fills all 8x8
			// pixels white.
			white.getGraphics().fillRect(0, 0, 8, 8);
			w.preview.cameraImage = white;
		});
		waitFor(() -> w.getCanvas() == frames(w)[n - 1], "the last capture is shown");
		// With the onion skin off, the center pixel of the paint is only the camera's white.
		assertEquals(Color.white.getRGB(), paint(w));
		final JToggleButton onion = find(w.getContentPane(), JToggleButton.class, b -> "Onion Skin".equals(b.getText()));
		onEDT(() -> onion.doClick());
		// Once toggled on, the last capture shows through at the center, so the pixel is no longer
		// pure white.
		assertNotEquals(Color.white.getRGB(), paint(w));
		close(w);
	}

	static VisualCanvas[] frames(FRWindow w) {
		return w.getVisualRoot().getAllCanvases();
	}

	static int pixel(VisualCanvas c) {
		BufferedImage bi = ((VisualImage) c.getChildAt(0)).getBufferedImage();
		// Samples 5 pixels in from the left edge and 5 up from the bottom of the frame's first
		// child image.
		return bi.getRGB(5, bi.getHeight() - 5);
	}

	static int paint(final FRWindow w) throws Exception {
		final BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Paints the preview into a 400x300 offscreen image on the event thread and returns its
		// center pixel (200, 150).
		onEDT(() -> w.preview.paintCanvas(bi.createGraphics()));
		return bi.getRGB(200, 150);
	}
}
