/*
 * Works the Frames menu on a new window with one frame, checking that three views stay in step:
 * the visual root's canvases, the preview's canvas and the timeline's selected time. The
 * timeline's time index equals a frame's position, 0 for the first. f holds the first three
 * frames, so later checks can tell by identity which frame a move or delete left in place.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.visual.VisualCanvas;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frames are added, duplicated, moved and deleted from the Frames menu; picking one in the
 * frame list or on the time line shows it and moves the play head to it.
 */
public class FramesJobTest {
	@TempDir
	File dir;

	@Test
	void addDuplicateMoveSelectDelete() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		// Delete is off with a single frame and comes on once there are more.
		assertFalse(w.actions.deleteFrame.isEnabled(), "the only frame cannot be deleted");
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 2 && w.timeline.getSelectedTime() == 1, "two frames");
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 3, "three frames");
		final VisualCanvas[] f = w.getVisualRoot().getAllCanvases();
		waitFor(() -> w.preview.getCanvas() == f[2] && w.timeline.getSelectedTime() == 2, "the new frame is shown");

		act(w, w.actions.duplicateFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 4 && w.getSelectionModel().getLeadingSelection() == w.getVisualRoot().getCanvas(3),
				"a copy of the last frame, selected");
		final VisualCanvas copy = w.getVisualRoot().getCanvas(3);

		// The copy at index 3 moves to index 2, so the order becomes f[0], f[1], copy, f[2].
		act(w, w.actions.moveFrameBack);
		waitFor(() -> w.getVisualRoot().getCanvas(2) == copy, "the copy moved back one place");
		waitFor(() -> w.timeline.getSelectedTime() == 2 && w.preview.getCanvas() == copy, "the play head follows the moved frame");

		final JList<?> list = find(w.frameList, JList.class, l -> true);
		assertEquals(4, list.getModel().getSize());
		onEDT(() -> list.setSelectedIndex(1));
		waitFor(() -> w.preview.getCanvas() == f[1] && w.timeline.getSelectedTime() == 1, "picked in the frame list");

		// Deletes f[1], the frame picked at list index 1, which leaves f[0], copy and f[2].
		act(w, w.actions.deleteFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 3 && list.getModel().getSize() == 3, "frame 2 deleted");
		assertArrayEquals(new VisualCanvas[] { f[0], copy, f[2] }, w.getVisualRoot().getAllCanvases());

		// a click on the third frame of the time line
		onEDT(() -> {
			FRTimelineUI ui = (FRTimelineUI) w.timeline.getUI();
			// Time 2.5 falls in the middle of the third frame's span; the y position, 5 below the
			// ruler, puts the press on the frames rather than the ruler.
			int x = ui.getX(2.5);
			w.timeline.dispatchEvent(new MouseEvent(w.timeline, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, FRTimelineUI.RULER + 5, 1, false));
		});
		waitFor(() -> w.preview.getCanvas() == f[2] && list.getSelectedIndex() == 2, "picked on the time line");
		assertSame(f[2], w.getSelectionModel().getLeadingSelection());

		// Undo should restore the deleted frame, giving four again.
		act(w, w.actions.undo);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 4, "the deletion undone");
		close(w);
	}
}
