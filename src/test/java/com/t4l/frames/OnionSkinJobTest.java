/*
 * Builds three frames, each with a black square in its own place, puts a transition canvas between
 * the second and third, and selects the third. With the onion skin on, it paints the preview and
 * samples the centre of each square. The third square is solid, earlier ones show faintly up to
 * the depth set in the inspector, and turning the skin off leaves them white again.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JSpinner;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool bar's onion skin shows the frames before the selected one, fainter further
 * back, as deep as the inspector's depth spinner says; a transition between frames is skipped.
 */
public class OnionSkinJobTest {
	@TempDir
	File dir;

	@Test
	void onionSkinShowsEarlierFramesToTheDepth() throws Exception {
		settings(dir);
		final VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		final VisualCanvas[] frames = { group.getCanvas(0), new VisualCanvas(400, 300), new VisualCanvas(400, 300) };
		group.add(frames[1]);
		// The transition sits between frames 2 and 3, so at depth 1 the earlier frame that shows
		// is frame 2, not the transition.
		group.add(new TransitionCanvas(400, 300, TransitionManager.get("Wipe"), null));
		group.add(frames[2]);
		for (int i = 0; i < 3; i++) {
			// The squares sit at x 20, 140 and 260, each 60 wide, with y from 100 to 160; their
			// centres are the points paint samples.
			VisualShape s = new VisualShape(new Rectangle2D.Double(20 + 120 * i, 100, 60, 60));
			s.setFill(Color.black);
			frames[i].add(s);
		}
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		onEDT(() -> {
			w.setVisible(true);
			w.getSelectionModel().setSelection(new DocumentNode[] { frames[2] });
		});
		waitFor(() -> w.getCanvas() == frames[2], "frame 3 is shown");
		final JToggleButton onion = find(w.getContentPane(), JToggleButton.class, b -> "Onion Skin".equals(b.getText()));
		onEDT(() -> onion.doClick());
		assertTrue(w.onionSkinEditor.isOnionSkinActive());

		// depth 1: frame 2's square shows faintly, frame 1's not at all
		int[] px = paint(w);
		assertEquals(Color.black.getRGB(), px[2]);
		assertTrue(px[1] != Color.white.getRGB() && px[1] != Color.black.getRGB(), "frame 2 shows faintly");
		assertEquals(Color.white.getRGB(), px[0]);

		// The only enabled spinner in the inspector is taken to be the depth.
		final JSpinner depth = find(w.inspector, JSpinner.class, s -> s.isEnabled());
		onEDT(() -> depth.setValue(2));
		px = paint(w);
		assertNotEquals(Color.white.getRGB(), px[0]);
		// The low byte is blue; for a black square over white, a higher value means closer to
		// white, so frame 1, drawn fainter than frame 2, has the larger value.
		assertTrue((px[0] & 0xff) > (px[1] & 0xff), "the older frame is fainter");

		onEDT(() -> onion.doClick());
		px = paint(w);
		assertTrue(px[0] == Color.white.getRGB() && px[1] == Color.white.getRGB(), "off again");
		close(w);
	}

	/** The preview's picture at the centre of each frame's square. */
	static int[] paint(final FRWindow w) throws Exception {
		final BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		onEDT(() -> w.preview.paintCanvas(bi.createGraphics()));
		// These are the centres of the three squares: x 50, 170 and 290 at y 130.
		return new int[] { bi.getRGB(50, 130), bi.getRGB(170, 130), bi.getRGB(290, 130) };
	}
}
