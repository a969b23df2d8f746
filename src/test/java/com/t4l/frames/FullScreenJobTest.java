package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 29: a project saved (Save As, named .frv) to open full screen opens straight into a
 * full-screen show, which a key ends; the same project saved as .f5d opens in the window only.
 */
public class FullScreenJobTest {
	@TempDir
	File dir;

	@Test
	void frvOpensFullScreen() throws Exception {
		settings(dir);
		final File frv = new File(dir, "show.frv"), f5d = new File(dir, "show.f5d");
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 2, "two frames");
		onEDT(() -> {
			w.getDocumentEditor().setSavedFile(f5d);
			w.getDocumentEditor().save(null, false);
		});
		// Save As, typing the name with the .frv suffix
		act(w, w.actions.saveAs);
		final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		waitFor(() -> {
			for (Window d : Window.getWindows())
				if (d.isShowing() && find(d, JFileChooser.class, c -> true) != null) chooser.set(find(d, JFileChooser.class, c -> true));
			return chooser.get() != null;
		}, "the save dialog shows");
		onEDT(() -> {
			chooser.get().setSelectedFile(frv);
			chooser.get().approveSelection();
		});
		waitFor(() -> frv.isFile() && frv.equals(w.getDocumentEditor().getSavedFile()), "saved as show.frv");
		waitFor(() -> w.getTitle().endsWith(" - show"), "the title follows Save As");

		onEDT(() -> w.open(f5d));
		waitFor(() -> f5d.equals(w.getDocumentEditor().getSavedFile()), "the .f5d file opens");
		Thread.sleep(300);
		onEDT(() -> { });
		assertFalse(SlideShow.isPlaying(), "no show for a .f5d file");

		onEDT(() -> w.open(frv));
		waitFor(() -> SlideShow.isPlaying() && frv.equals(w.getDocumentEditor().getSavedFile()), "the .frv file opens as a full-screen show");
		final FullScreenWindow show = FullScreenWindow.getFullScreenWindow();
		waitFor(() -> show.getBounds().equals(show.getGraphicsConfiguration().getBounds()), "the show covers the screen");

		onEDT(() -> {
			Component c = show.getContentPane().getComponent(0);
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		});
		waitFor(() -> !SlideShow.isPlaying(), "a key ends the show");
		assertNull(FullScreenWindow.getFullScreenWindow());
		close(w);
	}
}
