/*
 * Builds an animation in code: one 400x300 canvas holding two rectangles, plus an audio track. It
 * opens the animation in an FRWindow and runs the Edit actions in order, checking each by polling
 * the canvas's child count and the selection. The steps depend on one another. Ungroup leaves both
 * shapes selected for copy, and paste then makes four children. Duplicating child 1 gives a fifth,
 * which cut and paste take away and bring back. Delete, undo and redo then act on child 0.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.geom.Rectangle2D;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Edit menu's commands on the objects of a frame: select all, group, ungroup, copy,
 * paste, duplicate (moved aside), cut, delete, undo and redo.
 */
public class EditJobTest {
	@TempDir
	File dir;

	@Test
	void editCommandsOnTheFramesObjects() throws Exception {
		settings(dir);
		VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		final VisualCanvas c = group.getCanvas(0);
		c.add(new VisualShape(new Rectangle2D.Double(20, 20, 50, 50)));
		c.add(new VisualShape(new Rectangle2D.Double(200, 100, 60, 40)));
		// Bounds recorded before any edit, to check the group's extent and where undo puts a shape
		// back.
		final Rectangle2D first = ((VisualShape) c.getChildAt(0)).getBounds(), second = ((VisualShape) c.getChildAt(1)).getBounds();
		VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final FRWindow w = open(anim);
		onEDT(() -> w.setVisible(true));

		act(w, w.actions.selectAll);
		assertEquals(2, w.getSelectionModel().getSelection().length);
		act(w, w.actions.group);
		waitFor(() -> c.getChildCount() == 1 && c.getChildAt(0) instanceof VisualGroup, "the two are grouped");
		assertTrue(((VisualGroup) c.getChildAt(0)).getBounds().contains(first.createUnion(second)));
		act(w, w.actions.ungroup);
		waitFor(() -> c.getChildCount() == 2 && w.getSelectionModel().getSelection().length == 2, "ungrouped and selected");

		// Cleared first, so the wait below can see the copy arrive.
		ClipboardManager.javaObjects = null;
		act(w, w.actions.copy);
		waitFor(() -> ClipboardManager.javaObjects != null, "the copy is taken");
		act(w, w.actions.paste);
		waitFor(() -> c.getChildCount() == 4, "the copies are pasted");
		onEDT(() -> w.getSelectionModel().setSelection(new DocumentNode[] { c.getChildAt(1) }));
		act(w, w.actions.duplicate);
		waitFor(() -> c.getChildCount() == 5, "the shape is duplicated");
		// Child 1 is the rectangle at x 200; its duplicate should land 20 to the right, at x 220.
		assertEquals(second.getX() + 20, ((VisualShape) c.getChildAt(4)).getBounds().getX(), 0.01);
		waitFor(() -> w.getSelectionModel().getLeadingSelection() == c.getChildAt(4), "the duplicate is selected");

		act(w, w.actions.cut);
		waitFor(() -> c.getChildCount() == 4, "the duplicate is cut");
		act(w, w.actions.paste);
		waitFor(() -> c.getChildCount() == 5, "and pasted back");
		onEDT(() -> w.getSelectionModel().setSelection(new DocumentNode[] { c.getChildAt(0) }));
		act(w, w.actions.delete);
		waitFor(() -> c.getChildCount() == 4, "the first shape is deleted");
		act(w, w.actions.undo);
		// The deleted shape should return at index 0 with the same bounds it had at the start.
		waitFor(() -> c.getChildCount() == 5 && ((VisualShape) c.getChildAt(0)).getBounds().equals(first), "undo brings it back in its place");
		act(w, w.actions.redo);
		waitFor(() -> c.getChildCount() == 4, "redo deletes it again");
		close(w);
	}
}
