/*
 * Prints a ten-frame animation through FramesPrintDialog's preset buttons and reads back the PNG
 * pages written to the print folder set at the start. Each frame is filled with its own color from
 * color(i), so a pixel on a page identifies which frame was printed there. printThroughDialog
 * clicks a preset found by field name through reflection and finds the Print button in whichever
 * other dialog is showing. It then polls until the folder holds the expected number of new PNGs.
 * The full-page job must run first, because job names are chosen as job1 when the folder was empty
 * and job2 otherwise.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bric.awt.Paintable;
import com.bric.print.PrintLayout;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Project menu's print presets (full page, storyboard) print the animation's frames
 * through the printer dialog to the stand-in printer, which writes each page as a PNG.
 */
public class FramesPrintDialogTest {
	static final int FRAMES = 10;

	@TempDir
	File dir;

	/**
	 * Distinct for i from 0 to 9, and every component stays within 0..255; at i = 9 it gives 180,
	 * 65, 220.
	 */
	static Color color(int i) {
		return new Color(20*i, 200-15*i, 40+20*i);
	}

	@Test
	void fullPageAndStoryboardPrintTheFrames() throws Exception {
		// Settings and printed pages both go under the temp folder; both properties are set before
		// the preferences are initialized.
		System.setProperty("t4l.settings.dir", new File(dir, "settings").getPath());
		System.setProperty("printer.standin.dir", new File(dir, "printed").getPath());
		PreferenceManager.initialize("prefs.properties", null);

		final VisualCanvasGroup group = new VisualCanvasGroup(400, 300);
		while (group.getCanvasCount() < FRAMES) group.add(new VisualCanvas(400, 300));
		for (int i = 0; i < FRAMES; i++) {
			group.getCanvas(i).setFill(color(i));
			group.getCanvas(i).setFillActive(true);
		}
		final VisualTreeAnimation anim = new VisualTreeAnimation(group);
		anim.add(new AudioTrack());
		final AtomicReference<FRWindow> window = new AtomicReference<FRWindow>();
		// Builds the window and selects frame 5 (index 4) on the event thread; the loop below
		// polls up to 10 seconds for that frame to be shown.
		SwingUtilities.invokeAndWait(() -> {
			window.set(new FRWindow(null, anim));
			window.get().getSelectionModel().setSelection(new DocumentNode[] {group.getCanvas(4)});
		});
		for (long end = System.currentTimeMillis()+10000; window.get().getCanvas() != group.getCanvas(4) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertTrue(window.get().getCanvas() == group.getCanvas(4), "frame 5 is shown");
		FramesPrintDialog printDialog = window.get().projectMenu.printDialog;
		PrintLayout layout = new PrintLayout();
		// This layout only computes where the storyboard cells fall on a 792 by 612 page; the
		// dialog's own settings decide what is printed.
		layout.setOrientation(PageFormat.LANDSCAPE);

		// full page: the frame shown, alone on a landscape page
		File[] pages = printThroughDialog(printDialog, "fullPagePrint", 1);
		BufferedImage page = ImageIO.read(pages[0]);
		assertEquals(792, page.getWidth());
		// (396,306) is the page's center, where the single frame should fill.
		assertEquals(color(4).getRGB(), page.getRGB(396, 306));

		// storyboard: every frame, 9 to a page; the last page has one frame and blank cells
		pages = printThroughDialog(printDialog, "storyboardPrint", 2);
		layout.setRows(3);
		layout.setColumns(3);
		Rectangle2D[] cells = layout.getCells(792, 612);
		for (int p = 0; p < 2; p++) {
			page = ImageIO.read(pages[p]);
			for (int k = 0; k < 9; k++) {
				// Nine cells per page: page 0 holds frames 0 to 8, and page 1 holds frame 9 in
				// cell 0, with cells 1 to 8 expected white.
				int frame = p*9+k;
				int rgb = page.getRGB((int)cells[k].getCenterX(), (int)cells[k].getCenterY());
				assertEquals(frame < FRAMES ? color(frame).getRGB() : Color.white.getRGB(), rgb, "page "+(p+1)+" cell "+k);
			}
		}

		// one chosen frame in a tiled format: its cell, then blank ones
		printDialog.setPrintPageIndex(4);
		// Asks for 9 tiles with one chosen frame; none may be null, so the cells after the chosen
		// one still get a tile.
		Paintable[] tiles = printDialog.createPaintables(9);
		assertFalse(Arrays.asList(tiles).contains(null), "every cell of the page has a tile");
		SwingUtilities.invokeAndWait(() -> window.get().dispose());
	}

	/** Clicks a preset button, approves the printer dialog, and waits for the new job's pages. */
	File[] printThroughDialog(FramesPrintDialog printDialog, String buttonField, int pageCount) throws Exception {
		final File folder = new File(System.getProperty("printer.standin.dir"));
		// Counted before the click, so that only this job's new pages are waited for.
		final int before = countPages(folder);
		// The preset button is read from the dialog by field name through reflection.
		java.lang.reflect.Field f = FramesPrintDialog.class.getDeclaredField(buttonField);
		f.setAccessible(true);
		final AbstractButton button = (AbstractButton)f.get(printDialog);
		SwingUtilities.invokeAndWait(() -> button.doClick());
		JButton print = null;
		for (long end = System.currentTimeMillis()+20000; print == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				// The print dialog itself is skipped; any other showing dialog with a Print button
				// is taken as the printer dialog.
				if (w instanceof Dialog && w.isShowing() && w != printDialog) print = FramesTestSupport.find(w, JButton.class, b -> "Print".equals(b.getText()));
				if (print != null) break;
			}
		}
		assertTrue(print != null, "the printer dialog did not show");
		final JButton approve = print;
		SwingUtilities.invokeAndWait(() -> approve.doClick());
		File[] pages = null;
		for (long end = System.currentTimeMillis()+20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (countPages(folder) == before+pageCount) {
				// A job's pages start with "jobN-page"; the first call starts on an empty folder
				// and gets 1, the second gets 2.
				final String job = "job"+(before == 0 ? 1 : 2)+"-page";
				pages = folder.listFiles((d, n) -> n.startsWith(job));
				// Name order matches page order while a job has fewer than 10 pages.
				Arrays.sort(pages);
				break;
			}
		}
		assertTrue(pages != null && pages.length == pageCount, "expected "+pageCount+" printed page(s)");
		return pages;
	}

	static int countPages(File folder) {
		// list returns null when the folder does not exist yet, which counts as 0 pages.
		String[] names = folder.list((d, n) -> n.endsWith(".png"));
		return names == null ? 0 : names.length;
	}
}
