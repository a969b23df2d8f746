/*
 * Replaces the window's animation twice through the Project menu's new-document panel. The panel
 * is reached by clicking the Project button and sending a mouse-entered event to New Animation.
 * After each choice the test polls the frame size on the event thread until the new animation is
 * in place, then checks that the window stays open.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Project button drops its menu; resting on New Animation shows the new-document
 * panel, whose buttons replace the animation with an empty widescreen or 4:3 one.
 */
public class NewAnimationJobTest {
	@TempDir
	File dir;

	@Test
	void widescreenThenStandard() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		choose(w, "FramesProjectMenu.NewProject.Portrait");
		waitFor(() -> shows(w, 854, 480), "a widescreen animation");
		VisualCanvasGroup g = w.getVisualRoot();
		// After the swap, the group holds a single frame 854 wide and 480 high.
		assertEquals(480, g.getHeight(), 0);
		assertEquals(1, g.getCanvasCount());
		assertEquals(854, g.getCanvas(0).getWidth(), 0);
		assertTrue(w.isVisible() && !w.projectMenu.isVisible(), "the menu closes, the window stays");

		choose(w, "FramesProjectMenu.NewProject.Landscape");
		waitFor(() -> shows(w, 640, 480), "a 4:3 animation");
		assertTrue(w.isVisible());
		close(w);
	}

	/** Whether the window shows frames of this size, read on the event thread, where the animation is swapped in one step. */
	static boolean shows(final FRWindow w, final int width, final int height) {
		final boolean[] r = new boolean[1];
		try {
			// BooleanSupplier cannot throw a checked exception, so a failure of invokeAndWait is
			// rethrown unchecked.
			onEDT(() -> {
				VisualCanvasGroup g = w.getVisualRoot();
				r[0] = g != null && g.getWidth() == width && g.getHeight() == height;
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r[0];
	}

	/** Opens the Project menu, rests the mouse on New Animation and presses the button named by key. */
	static void choose(final FRWindow w, final String key) throws Exception {
		onEDT(() -> w.projectButton.doClick());
		waitFor(() -> w.projectMenu.isShowing(), "the Project menu is open");
		// The mouse-entered event plays the part of the pointer resting on the item, which is what
		// shows the panel.
		onEDT(() -> w.projectMenu.newMenuItem.dispatchEvent(new MouseEvent(w.projectMenu.newMenuItem, MouseEvent.MOUSE_ENTERED,
				System.currentTimeMillis(), 0, 5, 5, 0, false)));
		waitFor(() -> w.projectMenu.isVisible() && w.projectMenu.newDocSubPanel.isShowing(), "the new-document panel shows");
		// The button is matched by its localized text, so key must be a strings key; if no button
		// matches, find returns null.
		onEDT(() -> find(w.projectMenu.newDocSubPanel, AbstractButton.class, b -> Strings.Get(key).equals(b.getText())).doClick());
	}
}
