/*
 * Drives MiscFileDialog on a live frame: the start-up warning about media folders, and the save
 * dialog. Each test points the settings and media folders into a temporary directory and starts
 * the preference manager and the start-up dialog jobs. It then opens a frame on the event thread
 * before calling the dialog. The tests either watch the open windows or drive the file chooser
 * from the test thread.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.t4l.frames.FramesTestSupport;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.StartupDialogManager;

/** The start-up warning about missing media folders (run under Xvfb). */
class MiscFileDialogTest {
	@TempDir
	Path dir;
	JFrame frame;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("t4l.settings.dir", dir.resolve("settings").toString());
		// The media folder is set to a path under the temporary directory that nothing creates, so
		// the folders are missing unless a test makes them.
		System.setProperty(MiscIO.MEDIA_DIRECTORY_PROPERTY, dir.resolve("media").toString());
		PreferenceManager.initialize("test.pref", null);
		StartupDialogManager.setAllJobsActive();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Frames");
			frame.setVisible(true);
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		// Cleared so that later tests do not inherit the temporary media folder.
		System.clearProperty(MiscIO.MEDIA_DIRECTORY_PROPERTY);
	}

	/** Waits up to the given time for a dialog to show, closing it; says whether one did. */
	private static boolean dialogShown(long millis) throws Exception {
		// Polls all windows every 50 ms; the first showing dialog is disposed on the event thread
		// and ends the wait.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					SwingUtilities.invokeLater(() -> w.dispose());
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	void warnsWhenFoldersAreMissing() throws Exception {
		MiscFileDialog.showMissingFilesDialog(frame, "Frames", new String[] { "Photos", "Clip Art" });
		assertTrue(dialogShown(5000));
	}

	@Test
	void staysQuietWhenFoldersExist() throws Exception {
		for (String name : new String[] { "Photos", "Clip Art" }) {
			File f = dir.resolve("media").resolve(name).toFile();
			f.mkdirs();
			// Each folder gets a one-byte file, so it both exists and is not empty.
			Files.write(new File(f, "a.png").toPath(), new byte[] { 1 });
		}
		MiscFileDialog.showMissingFilesDialog(frame, "Frames", new String[] { "Photos", "Clip Art" });
		assertFalse(dialogShown(1500));
	}

	@Test
	void savesUnderTheTypedNameWhateverTheSuffixCase() throws Exception {
		final File[] saved = new File[1];
		// Queued rather than awaited, so this thread can drive the chooser while the call waits
		// for an answer; the result comes back through the array.
		SwingUtilities.invokeLater(() -> saved[0] = MiscFileDialog.saveFileDialog(null, frame, "movie", "mov"));
		final JFileChooser chooser = FramesTestSupport.chooser();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(dir.resolve("movie.MOV").toFile());
			chooser.approveSelection();
		});
		FramesTestSupport.waitFor(() -> saved[0] != null, "the dialog returns the file");
		// The name typed with an upper-case suffix is kept as it is.
		assertEquals("movie.MOV", saved[0].getName());
	}
}
