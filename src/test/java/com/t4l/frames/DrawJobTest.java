/*
 * Draws with real mouse input through java.awt.Robot on a window fixed at 0,0 and 1300x900, so
 * nothing may cover it. Tools are chosen by clicking their buttons, found by text, on the event
 * thread. mouse converts frame coordinates to screen points with onScreen, presses, drags through
 * the points in five steps per segment, and releases. Since Robot events reach Swing later, each
 * step waits for the frame's child count or a shape's geometry to change. Shapes are checked by
 * child index in drawing order: 0 is the pencil line, 1 the circle, 2 the pen polygon.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON3_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.editor.ShapeCreationEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the mouse, the pencil draws an unfilled line, the shape tool a filled circle of
 * the dragged size, the pen a polygon ended by a double click; a selected shape's node drags
 * (undoably), and a right click offers the node and fill handles.
 */
public class DrawJobTest {
	@TempDir
	File dir;
	/**
	 * Set by the test before tool and mouse run; both helpers read it.
	 */
	FRWindow w;
	Robot robot;

	@Test
	void pencilShapesAndPenDrawOnTheFrame() throws Exception {
		settings(dir);
		onEDT(() -> { for (java.awt.Window x : java.awt.Window.getWindows()) if (x.isShowing()) x.dispose(); }); // nothing left over covers the mouse
		w = open(null);
		onEDT(() -> { w.setBounds(0, 0, 1300, 900); w.setVisible(true); w.toFront(); });
		robot = new Robot();
		// A 15 ms pause after each Robot event, so Swing sees a drag as separate moves.
		robot.setAutoDelay(15);
		robot.waitForIdle();
		final VisualCanvas c = w.getCanvas();

		tool("Pencil");
		mouse(BUTTON1_DOWN_MASK, 1, 50, 50, 100, 80, 150, 60, 200, 120);
		waitFor(() -> c.getChildCount() == 1, "the pencil drew a line");
		assertFalse(((VisualShape) c.getChildAt(0)).isFillActive());

		tool("Shapes");
		// The list is recognised by having at least 9 entries, and the circle is taken to be cell
		// 4. The lambda keeps clicking until the editor's shape setting ends in circle.snippet,
		// because the list may not be laid out on the first try.
		waitFor(() -> { // clicks the circle in the list of shapes until it is chosen
			JList<?> shapes = find(w.inspector, JList.class, l -> l.getModel().getSize() >= 9);
			if (shapes != null) {
				Rectangle cell = shapes.getCellBounds(4, 4);
				Point o = shapes.getLocationOnScreen();
				robot.mouseMove(o.x + cell.x + cell.width / 2, o.y + cell.y + cell.height / 2);
				robot.mousePress(BUTTON1_DOWN_MASK);
				robot.mouseRelease(BUTTON1_DOWN_MASK);
				robot.waitForIdle();
			}
			return String.valueOf(w.getDocumentEditor().get(ShapeCreationEditor.SETTING_SHAPE_FILE, null)).endsWith("circle.snippet");
		}, "the circle is chosen");
		mouse(BUTTON1_DOWN_MASK, 1, 300, 100, 450, 250);
		waitFor(() -> c.getChildCount() == 2, "the shape tool drew a shape");
		final VisualShape circle = (VisualShape) c.getChildAt(1);
		// The drag from (300,100) to (450,250) is 150 wide; 3 units of slack are allowed.
		assertEquals(150, circle.getUntransformedOutline(false).getBounds2D().getWidth(), 3);
		// (375,175) is the drag's center, inside the circle; (305,105) lies near a corner of the
		// bounding box, outside the circle.
		assertTrue(circle.isFillActive() && circle.getOutline(false).contains(375, 175) && !circle.getOutline(false).contains(305, 105));

		tool("Pen");
		// Three single clicks place points, and the double click at (80,400) ends the polygon; its
		// height, 420 - 300, is 120.
		for (double[] p : new double[][] { { 100, 300 }, { 200, 350 }, { 150, 420 } }) mouse(BUTTON1_DOWN_MASK, 1, p);
		mouse(BUTTON1_DOWN_MASK, 2, 80, 400);
		waitFor(() -> c.getChildCount() == 3, "the pen drew a polygon");
		assertEquals(120, c.getChildAt(2) instanceof VisualShape ? ((VisualShape) c.getChildAt(2)).getUntransformedOutline(false).getBounds2D().getHeight() : 0, 3);

		tool("Select");
		mouse(BUTTON1_DOWN_MASK, 1, 375, 175);
		waitFor(() -> w.getSelectionModel().getLeadingSelection() == circle, "the circle is selected");
		// (450,175) is the middle of the circle's right side. Dragging it 70 to the right makes
		// the width about 220, past the 215 checked.
		mouse(BUTTON1_DOWN_MASK, 1, 450, 175, 520, 175); // its right node
		waitFor(() -> circle.getUntransformedOutline(false).getBounds2D().getWidth() > 215, "the node moved");
		act(w, w.actions.undo);
		// A width back under 155 means it returned to about 150.
		waitFor(() -> circle.getUntransformedOutline(false).getBounds2D().getWidth() < 155, "undo puts it back");

		mouse(BUTTON3_DOWN_MASK, 1, 375, 175);
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		assertTrue(path.length > 0, "a menu shows");
		// Takes the second entry of the popup's first menu element, expected to be the fill
		// handles item.
		final JMenuItem fillHandles = (JMenuItem) path[0].getSubElements()[1];
		assertEquals(w.fillHandlesItem.getText(), fillHandles.getText());
		onEDT(() -> fillHandles.doClick());
		assertTrue(w.fillHandlesItem.isSelected());
		close(w);
	}

	void tool(String text) throws Exception {
		onEDT(() -> find(w.getContentPane(), AbstractButton.class, b -> text.equals(b.getText())).doClick());
	}

	/** Clicks (count times) at the first point of the frame, or drags through the points. */
	void mouse(int button, int count, double... xy) throws Exception {
		// Moves to the first point before pressing, so a click or a drag starts there.
		Point p = onScreen(w, xy[0], xy[1]);
		robot.mouseMove(p.x, p.y);
		for (int n = 0; n < count; n++) {
			robot.mousePress(button);
			for (int i = 2; i < xy.length; i += 2) {
				Point a = onScreen(w, xy[i - 2], xy[i - 1]), z = onScreen(w, xy[i], xy[i + 1]);
				// Five evenly spaced moves per segment with integer division; a 150-pixel step
				// lands at 30, 60, 90, 120 and 150.
				for (int k = 1; k <= 5; k++) robot.mouseMove(a.x + (z.x - a.x) * k / 5, a.y + (z.y - a.y) * k / 5);
			}
			robot.mouseRelease(button);
		}
		// waitForIdle flushes the Robot's events, and the empty event-thread task lets Swing
		// finish handling them before returning.
		robot.waitForIdle();
		onEDT(() -> { });
	}
}
