/*
 * Builds a one-frame, four-second animation holding a red square, selects the square and animates
 * it through the inspector's Animate checkbox and effect list. It then plays, jumps to two seconds
 * and paints the preview into an image to check where the square is. Finally it undoes both
 * changes.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The inspector animates the selected object (an undoable change), and playback moves
 * it over its frame's duration.
 */
public class ObjectAnimationJobTest {
	@TempDir
	File dir;

	@Test
	void selectedObjectFliesInDuringPlayback() throws Exception {
		settings(dir);
		VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		group.getCanvas(0).setDuration(4);
		final VisualShape square = new VisualShape(new Rectangle2D.Double(250, 100, 100, 100));
		square.setFill(Color.red);
		group.getCanvas(0).add(square);
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		onEDT(() -> {
			w.setVisible(true);
			w.getSelectionModel().setSelection(new DocumentNode[] { square });
		});
		waitFor(() -> find(w.inspector, JCheckBox.class, b -> "Animate".equals(b.getText())) != null, "the animation editor shows");
		final JCheckBox animate = find(w.inspector, JCheckBox.class, b -> "Animate".equals(b.getText()));
		onEDT(() -> animate.doClick());
		// doClick runs on the event thread inside invokeAndWait, so the sequence is already
		// enabled when it returns, while the undoable step is recorded later.
		assertTrue(square.getObjectAnimationSequence().isEnabled());
		waitFor(() -> w.getActionManager().canUndo(), "animating is an undoable step");
		// The effect list is told apart as the enabled combo box with 11 items; index 2 is
		// expected to be flyInLeft.
		final JComboBox<?> effect = find(w.inspector, JComboBox.class, c -> c.isEnabled() && c.getItemCount() == 11);
		onEDT(() -> effect.setSelectedIndex(2));
		waitFor(() -> "flyInLeft".equals(square.getObjectAnimationSequence().getEffect()), "the effect is chosen");
		w.getActionManager().waitForAction(null);

		// half way through the 4 s frame the square has come half of its way in from the left
		act(w, w.actions.play);
		waitFor(() -> w.controller.isPlaying(), "playing");
		final BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		onEDT(() -> {
			w.controller.goToTime(2);
			Graphics2D g = bi.createGraphics();
			w.preview.paintCanvas(g);
			g.dispose();
		});
		// The square ends at x 250 to 350. At 2 of its 4 seconds the test expects it to be part of
		// the way in, covering x 125, while its final place at x 300 is still empty.
		assertEquals(Color.red.getRGB(), bi.getRGB(125, 150));
		assertEquals(Color.white.getRGB(), bi.getRGB(300, 150));
		// Play toggles, so this second press stops playback, and act returns only after the stop
		// has run.
		act(w, w.actions.play);
		assertFalse(w.controller.isRunning());

		// Two undos: one for the chosen effect and one for turning Animate on.
		act(w, w.actions.undo);
		act(w, w.actions.undo);
		waitFor(() -> !square.getObjectAnimationSequence().isEnabled(), "undo turns the animation off");
		close(w);
	}
}
