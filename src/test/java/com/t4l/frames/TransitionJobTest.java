/*
 * Tests that a transition from the library goes between two coloured frames and that the
 * inspector's list can change it. During playback, a frame painted a quarter of the way through
 * shows the new frame pushed a quarter in. Undo restores the first transition. A transition canvas
 * with no transition shows a disabled choice whose first item is the none option.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.swing.ResourceLabel;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A transition chosen in the library goes between two frames, the transition editor
 * changes it, and it plays at the pace of its duration.
 */
public class TransitionJobTest {
	@TempDir
	File dir;

	@Test
	void transitionIsChosenChangedAndPlays() throws Exception {
		settings(dir);
		final VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		while (group.getCanvasCount() < 2) group.add(new VisualCanvas(400, 300));
		group.getCanvas(0).setFill(Color.red);
		group.getCanvas(1).setFill(Color.green);
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		onEDT(() -> {
			w.setVisible(true);
			w.getSelectionModel().setSelection(new DocumentNode[] { group.getCanvas(0) });
		});
		Transition wipe = TransitionManager.get("Wipe");
		// The library is given a Transition object in place of a file, and the transition goes
		// after the selected first frame.
		w.libraryPanel.fileSelected(wipe.getName(), wipe, null);
		// Index 1 is now the transition, between the red frame at 0 and the green one after it.
		waitFor(() -> group.getChildAt(1) instanceof TransitionCanvas, "a transition follows frame 1");
		final TransitionCanvas tc = (TransitionCanvas) group.getChildAt(1);
		assertEquals(wipe, tc.getTransition());

		onEDT(() -> w.getSelectionModel().setSelection(new DocumentNode[] { tc }));
		waitFor(() -> find(w.inspector, JList.class, l -> l.getModel().getSize() > 3) != null, "the transition editor shows");
		// The inspector's list holds ResourceLabel entries, and the one whose object prints as
		// Push is selected.
		final JList<?> list = find(w.inspector, JList.class, l -> true);
		onEDT(() -> {
			ListModel<?> m = list.getModel();
			for (int i = 0; i < m.getSize(); i++)
				if (((ResourceLabel) m.getElementAt(i)).getObject().toString().equals("Push")) list.setSelectedIndex(i);
		});
		waitFor(() -> "Push".equals(String.valueOf(tc.getTransition())), "the editor changes the transition");

		// a quarter into the 1 s transition (1.25 s) the green frame has pushed a quarter in
		act(w, w.actions.play);
		waitFor(() -> w.controller.isPlaying(), "playing");
		final BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		final double[] time = new double[1];
		onEDT(() -> {
			// Playback keeps running after the jump, so the read-back time is only checked to be
			// near 1.25.
			w.controller.goToTime(1.25);
			time[0] = w.timeline.getSelectedTime();
			w.preview.paintCanvas(bi.createGraphics());
		});
		assertTrue(time[0] > 1.2 && time[0] < 1.4, "time " + time[0]);
		// A quarter of 400 is 100 pixels. The green frame covers columns 300 to 399, so x 385 is
		// green and x 100 is still red.
		assertEquals(Color.red.getRGB(), bi.getRGB(100, 150));
		assertEquals(Color.green.getRGB(), bi.getRGB(385, 150));
		// Playback is left to end on its own before undo, so undo does not run during playback.
		waitFor(() -> !w.controller.isRunning(), "playback ends with the last frame");

		act(w, w.actions.undo);
		waitFor(() -> wipe.equals(tc.getTransition()), "undo restores the wipe");

		// a transition this program lacks shows as none: its options are off
		final TransitionCanvas unknown = new TransitionCanvas(400, 300, null, null);
		onEDT(() -> {
			group.add(unknown);
			w.getSelectionModel().setSelection(new DocumentNode[] { unknown });
		});
		// The combo box is disabled and starts with the none option, so a missing transition
		// cannot be edited.
		waitFor(() -> find(w.inspector, JComboBox.class, c -> !c.isEnabled() && c.getItemAt(0) == DefaultTransitions.NoOption) != null, "no transition shown");
		close(w);
	}
}
