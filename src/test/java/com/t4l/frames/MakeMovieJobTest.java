/*
 * Exports a two-frame animation to a movie file through the Project menu's Make a Movie panel, the
 * native save dialog and the finished message. It then reads the file's bytes directly to check
 * the container header and the length recorded in the movie header. Last, it checks that the
 * export gave back the document lock.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Project menu's Make a Movie panel, with "This computer" chosen, asks where to save
 * and writes the window's animation there as a QuickTime movie of its length, then says it is
 * finished. (The FTP and MyK12 destinations: animation.export.ExportDestinationsTest.)
 */
public class MakeMovieJobTest {
	@TempDir
	File dir;

	@Test
	void makeMovieToFile() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		// A text object and a second frame give an animation two seconds long, which the movie's
		// length is checked against.
		act(w, w.actions.addText);
		act(w, w.actions.addFrame);
		waitFor(() -> w.getAnimation().getDuration() == 2, "two frames");

		onEDT(() -> w.projectButton.doClick());
		waitFor(() -> w.projectMenu.isShowing(), "the Project menu opens");
		onEDT(() -> w.projectMenu.makeMenuItem.dispatchEvent(new MouseEvent(w.projectMenu.makeMenuItem, MouseEvent.MOUSE_ENTERED,
				System.currentTimeMillis(), 0, 5, 5, 0, false)));
		final JRadioButton computer = find(w.projectMenu, JRadioButton.class, b -> b.getText().equals(Strings.Get("MovieDestination.file")));
		assertTrue(computer != null && computer.isSelected(), "resting on Make a Movie shows the destinations");
		final JButton make = find(w.projectMenu, JButton.class, b -> b.getText().equals(Strings.Get("PixieExportDialog.fileDialogTitle")));
		// invokeLater lets this thread go on to fill in the save dialog while the click is still
		// being handled on the event thread.
		SwingUtilities.invokeLater(() -> make.doClick());

		waitFor(() -> showing(FileDialog.class) != null, "the save dialog opens");
		final FileDialog save = showing(FileDialog.class);
		// Setting the directory and file and then hiding the FileDialog answers it with movie.mov
		// in dir.
		onEDT(() -> { save.setDirectory(dir.getPath()); save.setFile("movie.mov"); save.setVisible(false); });
		// Any showing dialog other than the FileDialog is taken to be the finished message.
		waitFor(() -> showing(Dialog.class) != null && !(showing(Dialog.class) instanceof FileDialog), "the movie is finished");
		onEDT(() -> showing(Dialog.class).setVisible(false));

		ByteBuffer mov = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "movie.mov").toPath()));
		// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets into the file.
		String text = new String(mov.array(), StandardCharsets.ISO_8859_1);
		assertEquals("ftyp", text.substring(4, 8));
		// In the QuickTime movie header, the type is followed by version and flags, then creation
		// and modification times, then the time scale at offset 12 and the duration at 16. For
		// example, a scale of 600 and a duration of 1200 give 2.0 seconds.
		int mvhd = text.indexOf("mvhd") + 4;
		assertEquals(2.0, mov.getInt(mvhd + 16) / (double) mov.getInt(mvhd + 12), 0.01, "the movie lasts as long as the frames");
		// tryLock succeeding shows that no other thread still holds the lock; it is released at
		// once so the test leaves the lock as it found it.
		assertTrue(w.getAnimation().getDocument().getDocumentLock().tryLock(), "the document is unlocked after the export");
		w.getAnimation().getDocument().getDocumentLock().unlock();
		close(w);
	}

	static <T extends Window> T showing(Class<T> kind) {
		for (Window win : Window.getWindows())
			if (kind.isInstance(win) && win.isShowing()) return kind.cast(win);
		return null;
	}
}
