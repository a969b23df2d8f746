/*
 * Tests a text box through real mouse and keyboard input from a Robot. The window is placed at the
 * screen origin and brought to front, so screen points computed from frame coordinates land on it.
 * The steps stack three edits: the first typing, the second typing and bold. These are undone in
 * reverse order, after which the box is still there and its adding can still be undone.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Add Text puts a box on the frame whose text the first keys typed replace; a double
 * click edits it again, the inspector makes it bold, and undo takes each step back.
 */
public class TextBoxJobTest {
	@TempDir
	File dir;
	Robot robot;

	@Test
	void addTypeAndEditATextBox() throws Exception {
		settings(dir);
		onEDT(() -> { for (java.awt.Window x : java.awt.Window.getWindows()) if (x.isShowing()) x.dispose(); }); // nothing left over covers the mouse
		final FRWindow w = open(null);
		onEDT(() -> { w.setBounds(0, 0, 1300, 900); w.setVisible(true); w.toFront(); });
		robot = new Robot();
		// A 15 ms pause after every Robot event keeps each press and release separate for the
		// toolkit.
		robot.setAutoDelay(15);
		robot.waitForIdle();
		final VisualCanvas c = w.getCanvas();

		act(w, w.actions.addText);
		waitFor(() -> c.getChildCount() == 1 && w.getSelectionModel().getLeadingSelection() == c.getChildAt(0), "a text box is added");
		final VisualTextBox box = (VisualTextBox) c.getChildAt(0);
		// Keys typed right after Add Text go into the new box, which is selected and being edited.
		type("Hi");
		waitFor(() -> "Hi".equals(box.getText()), "typing replaces the new box's text");
		Rectangle2D b = box.getBounds();
		// A click 60 pixels below the box's bottom edge hits empty frame and ends the editing.
		click(onScreen(w, b.getCenterX(), b.getMaxY() + 60), 1);
		waitFor(() -> w.getTextBoxInEditingMode() == null && w.getActionManager().canUndo(), "a click elsewhere ends the typing");

		// A point 5 pixels inside the left edge, at mid height, lies on the text, and two clicks
		// there start editing again.
		click(onScreen(w, b.getX() + 5, b.getCenterY()), 2);
		waitFor(() -> w.getTextBoxInEditingMode() == box, "a double click edits the box");
		type(" there");
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		waitFor(() -> "Hi there".equals(box.getText()) && w.getTextBoxInEditingMode() == null, "the typing is added");

		final AbstractButton bold = find(w.inspector, AbstractButton.class, x -> "B".equals(x.getText()));
		onEDT(() -> bold.doClick());
		waitFor(() -> box.getFont().isBold(), "the text is bold");
		act(w, w.actions.undo);
		waitFor(() -> !box.getFont().isBold(), "undo makes it plain");
		act(w, w.actions.undo);
		waitFor(() -> "Hi".equals(box.getText()), "undo takes the second typing back");
		act(w, w.actions.undo);
		// The third undo only has to leave a text other than Hi; the box's starting text is not
		// checked.
		waitFor(() -> !"Hi".equals(box.getText()), "undo takes the first typing back");
		assertEquals(1, c.getChildCount());
		// The box remains and undo is still possible, because adding the box is a separate edit.
		assertTrue(w.getActionManager().canUndo());
		close(w);
	}

	/**
	 * Types each character by its extended key code and holds shift around upper-case letters,
	 * then waits until the Robot's events are processed.
	 */
	void type(String s) {
		for (char ch : s.toCharArray()) {
			int code = KeyEvent.getExtendedKeyCodeForChar(ch);
			if (Character.isUpperCase(ch)) robot.keyPress(KeyEvent.VK_SHIFT);
			robot.keyPress(code);
			robot.keyRelease(code);
			if (Character.isUpperCase(ch)) robot.keyRelease(KeyEvent.VK_SHIFT);
		}
		robot.waitForIdle();
	}

	/**
	 * Moves to the point and clicks count times with only the auto delay between clicks, so two
	 * clicks read as a double click. It then waits for the Robot to go idle and for an empty task
	 * on the event thread, so the clicks are handled before the caller checks.
	 */
	void click(Point p, int count) throws Exception {
		robot.mouseMove(p.x, p.y);
		for (int i = 0; i < count; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
		onEDT(() -> { });
	}
}
