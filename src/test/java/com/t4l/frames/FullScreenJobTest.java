/*
 * Drives full-screen playback two ways: through the menu with real mouse and key presses from a
 * Robot, and by opening saved projects. After three plays from the menu, the test adds a frame and
 * saves the project as .f5d, then uses Save As to write it again as .frv. It opens each file in
 * turn and checks that only the .frv starts a show, which Escape then ends. The window and the
 * static FullScreenWindow and SlideShow state persist through the whole test, so each step waits
 * for the previous one to settle.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project saved (Save As, named .frv) to open full screen opens straight into a
 * full-screen show, which a key ends; the same project saved as .f5d opens in the window only.
 * Frames > Play Full Screen, clicked, shows the frame full screen until Escape.
 */
public class FullScreenJobTest {
	@TempDir
	File dir;

	/**
	 * Moves the real mouse to the middle of c and clicks button 1; c must be showing, because
	 * getLocationOnScreen needs it.
	 */
	static void click(Robot r, Component c) {
		Point p = c.getLocationOnScreen();
		r.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	void frvOpensFullScreen() throws Exception {
		settings(dir);
		final File frv = new File(dir, "show.frv"), f5d = new File(dir, "show.f5d");
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		final Robot robot = new Robot();
		JMenuItem item = null;
		// Every menu is scanned for the item whose listeners include the full-screen action; if
		// several items match, the last one found is kept.
		for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++)
			for (Component c : w.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && Arrays.asList(((JMenuItem) c).getActionListeners()).contains(w.actions.fullScreen)) item = (JMenuItem) c;
		// Which window ends up with the focus is a race, so the show is played three times.
		for (int i = 0; i < 3; i++) {
			waitFor(w::isFocused, "the window has the focus");
			// The item's parent is its menu's popup, whose invoker is the menu title in the menu
			// bar; clicking that title opens the menu.
			click(robot, ((JPopupMenu) item.getParent()).getInvoker());
			waitFor(item::isShowing, "the Frames menu opens");
			click(robot, item);
			waitFor(() -> FullScreenWindow.getFullScreenWindow() != null && FullScreenWindow.getFullScreenWindow().isShowing(), "the frame shows full screen");
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
			// Each round must end with no full-screen window, or the next round's check for a
			// showing one would pass at once.
			waitFor(() -> FullScreenWindow.getFullScreenWindow() == null, "Escape ends the full-screen show");
		}
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 2, "two frames");
		onEDT(() -> {
			// Saving to the .f5d first gives the project a file and a name before Save As, and
			// leaves show.f5d on disk to open later.
			w.getDocumentEditor().setSavedFile(f5d);
			w.getDocumentEditor().save(null, false);
		});
		// Save As, typing the name with the .frv suffix
		act(w, w.actions.saveAs);
		final JFileChooser chooser = chooser();
		onEDT(() -> {
			chooser.setSelectedFile(frv);
			chooser.approveSelection();
		});
		waitFor(() -> frv.isFile() && frv.equals(w.getDocumentEditor().getSavedFile()), "saved as show.frv");
		waitFor(() -> w.getTitle().endsWith(" - show"), "the title follows Save As");

		onEDT(() -> w.open(f5d));
		waitFor(() -> f5d.equals(w.getDocumentEditor().getSavedFile()), "the .f5d file opens");
		// A show starts asynchronously, so the pause and the flushed event queue give a wrongly
		// started show time to appear before asserting that none is playing.
		Thread.sleep(300);
		onEDT(() -> { });
		assertFalse(SlideShow.isPlaying(), "no show for a .f5d file");

		onEDT(() -> w.open(frv));
		waitFor(() -> SlideShow.isPlaying() && frv.equals(w.getDocumentEditor().getSavedFile()), "the .frv file opens as a full-screen show");
		final FullScreenWindow show = FullScreenWindow.getFullScreenWindow();
		waitFor(() -> show.getBounds().equals(show.getGraphicsConfiguration().getBounds()), "the show covers the screen");

		onEDT(() -> {
			// The key is sent straight to the show's first component rather than through the
			// Robot, so it arrives whichever window holds the focus.
			Component c = show.getContentPane().getComponent(0);
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		});
		waitFor(() -> !SlideShow.isPlaying(), "a key ends the show");
		assertNull(FullScreenWindow.getFullScreenWindow());
		close(w);
	}
}
