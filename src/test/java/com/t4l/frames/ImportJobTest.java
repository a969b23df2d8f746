/*
 * Runs Import Frames twice on one window: first with a small PNG, then with a project file saved
 * from the same window. Each import goes through the real file dialog. The second also goes
 * through the import dialog, where unchecking the first page leaves two of three pages to bring
 * in. The frame counts and contents checked at the end follow from imported frames going in after
 * the frame that is shown.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bric.swing.BasicCancellable;
import com.bric.swing.DialogFooter;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilesDialog;
import com.t4l.io.location.FileLocation;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project > Import Frames brings a picture in as a frame of its own, and the frames of
 * another project chosen in the import dialog after the current frame.
 */
public class ImportJobTest {
	@TempDir
	File dir;

	@Test
	void importPictureAndChosenFramesOfAProject() throws Exception {
		settings(dir);
		final FRWindow w = open(null);
		onEDT(() -> w.setVisible(true));
		File picture = new File(dir, "red.png");
		// A 40 by 30 black picture with one red pixel is enough to be read as an image and given a
		// preview.
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(20, 15, Color.red.getRGB());
		ImageIO.write(bi, "png", picture);
		// the picture's page in the import dialog gets its thumbnail
		final List<DocumentPage> pages = new ArrayList<DocumentPage>();
		DocumentPage.getPages(new FileLocation(picture), pages, new BasicCancellable());
		// The preview is built in the background, so requestPreview is polled until it returns
		// one.
		waitFor(() -> pages.get(0).requestPreview() != null, "the picture's page shows a preview");
		importFile(w, picture);
		waitFor(() -> w.getVisualRoot().getAllCanvases().length == 2, "the picture becomes a second frame");

		// the project, now of three frames (the last with a square), saved and imported without its first frame
		final File project = new File(dir, "other.f5d");
		act(w, w.actions.addFrame);
		waitFor(() -> w.getVisualRoot().getAllCanvases().length == 3, "a third frame");
		// Index 2 is the third frame, the one just added; the square marks it so it can be told
		// apart after the import.
		onEDT(() -> w.getVisualRoot().getCanvas(2).add(new VisualShape(new Rectangle2D.Double(10, 10, 50, 50))));
		w.getDocumentEditor().setSavedFile(project);
		assertTrue(w.getDocumentEditor().save(null, false));
		importFile(w, project);
		final AtomicReference<ImportFilesDialog> dialog = new AtomicReference<ImportFilesDialog>();
		waitFor(() -> {
			for (Window d : Window.getWindows())
				if (d instanceof ImportFilesDialog && d.isShowing()) dialog.set((ImportFilesDialog) d);
			// The dialog may show before its pages are listed, so the wait also needs at least one
			// checkbox inside it.
			return dialog.get() != null && find(dialog.get(), JCheckBox.class, b -> true) != null;
		}, "the import dialog shows the project's frames");
		onEDT(() -> {
			JCheckBox first = find(dialog.get(), JCheckBox.class, b -> true);
			// find returns the first checkbox in component order, which is taken to be the first
			// page's; clicking it unchooses that page.
			first.doClick();
		});
		waitFor(() -> dialog.get().getSelectedPages().length == 2, "two of three pages stay chosen");
		onEDT(() -> dialog.get().footer.getButton(DialogFooter.OK_OPTION).doClick());
		waitFor(() -> w.getVisualRoot().getAllCanvases().length == 5, "two frames are imported: " + w.getVisualRoot().getAllCanvases().length);
		// The current frame is the third, so the two chosen pages become frames 4 and 5. Canvas 3
		// is the project's picture frame with one child, and canvas 4 is the frame with the
		// square.
		assertEquals(1, w.getVisualRoot().getCanvas(3).getChildCount());
		assertTrue(w.getVisualRoot().getCanvas(4).getChildAt(0) instanceof VisualShape);
		close(w);
	}

	/** Chooses Import Frames and picks the file in its file dialog. */
	static void importFile(final FRWindow w, final File f) throws Exception {
		// invokeLater returns at once, so this thread can go on to find and answer the file dialog
		// while the action is still running on the event thread.
		SwingUtilities.invokeLater(() -> w.actions.importFrames.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, null)));
		final JFileChooser chooser = chooser();
		onEDT(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}
}
