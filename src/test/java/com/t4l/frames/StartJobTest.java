/*
 * Tests starting the program, first with no arguments and then with a saved project and a text
 * file on the command line. An ordinary window saves a three-frame project first. Then Started
 * builds the program as main does and reaches the window through the superclass's frame field. The
 * finally block closes both windows before forget clears runtimeInstance and the default exception
 * handler, so later tests can close windows without ending the JVM.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frames starts unregistered (the check refuses) with a window holding an empty 4:3
 * animation, and a project named on the command line opens in it; a file that is not one is told
 * in a dialog.
 */
public class StartJobTest {
	@TempDir
	File dir;

	/** Frames as main builds it; reaches the window it made. */
	static class Started extends Frames {
		Started(String[] args) {
			super(args);
		}

		FRWindow window() {
			return (FRWindow) frame;
		}

		/** Forgets the started program, so closing windows in later tests does not end the JVM. */
		static void forget() {
			runtimeInstance = null;
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	void startEmptyThenWithAFile() throws Exception {
		settings(dir);
		final File file = new File(dir, "three.f5d");
		final File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "not a project");
		final FRWindow w = open(null);
		act(w, w.actions.addFrame);
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getCanvasCount() == 3, "three frames to save");
		onEDT(() -> {
			w.getDocumentEditor().setSavedFile(file);
			// The file is set first so that save writes to it. Both calls run on the event thread.
			w.getDocumentEditor().save(null, false);
		});
		close(w);
		// A non-empty file shows the project was written before its window closed.
		assertTrue(file.length() > 0);

		// The registration check runs with the global registrar before starting, so the started
		// program sees that a check was made and that it refused.
		Application.checkRegistration(FRRegistrar.global);
		Started empty = null, withFile = null;
		try {
			empty = new Started(new String[0]);
			assertTrue(Application.checkedRegistration());
			assertFalse(Application.isRegistered(), "no key: the check refuses");
			final FRWindow e = empty.window();
			assertTrue(e.isVisible());
			VisualCanvasGroup g = e.getVisualRoot();
			assertEquals(1, g.getCanvasCount());
			// The empty animation is 640 by 480, a 4:3 frame.
			assertEquals(640, g.getWidth(), 0);
			assertEquals(480, g.getHeight(), 0);
			assertEquals(0, g.getCanvas(0).getChildCount(), "an empty frame");

			// The project path and the text path follow an option argument. The project should
			// open, and the text file should be refused.
			withFile = new Started(new String[] { "-debug:none", file.getPath(), text.getPath() });
			final FRWindow f = withFile.window();
			waitFor(() -> f.getVisualRoot().getCanvasCount() == 3, "the named project opens");
			// The expected message uses the OpenError key with the file name indented by three
			// spaces, since the dialog's message is compared exactly.
			final String said = Strings.Get("OpenError", "   " + text.getName());
			waitFor(() -> shown(JOptionPane.class, p -> said.equals(p.getMessage())) != null, "the text file is told in a dialog");
			onEDT(() -> SwingUtilities.getWindowAncestor(shown(JOptionPane.class, p -> true)).dispose());
			// The opened window remembers the project as its saved file.
			assertEquals(file, f.getDocumentEditor().getSavedFile());
			assertTrue(f.isVisible());
		} finally {
			if (empty != null) close(empty.window());
			if (withFile != null) close(withFile.window());
			Started.forget();
		}
	}
}
