/*
 * Prints a set of Paintable tiles through Java's PrinterJob. The default page is widened to the
 * full sheet and oriented as the layout asks, and a Printable hands each page index to the layout
 * to paint. The page count is computed once before printing, and the printing system calls print
 * with increasing indexes until it gets NO_SUCH_PAGE; it may call the same index more than once.
 */
package com.t4l.print;

import com.bric.awt.Paintable;
import com.bric.print.PrintLayout;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/** Prints tiles laid out by a PrintLayout on the chosen printer. */
public class Print {

	/** The page layouts offered: how many rows and columns of tiles a page holds. */
	public enum Format {
		/**
		 * Each constant holds rows × columns tiles per page; for example, COMICBOOK6 is 3 rows of
		 * 2, so six tiles.
		 */
		NORMAL(1, 1), BOOKLET(1, 2), TABLETENT(2, 1), COMICBOOK4(2, 2), COMICBOOK6(3, 2), TRADINGCARDS(3, 3);

		private final int rows, columns;

		Format(int rows, int columns) {
			this.rows = rows;
			this.columns = columns;
		}

		public int getRows() {
			return rows;
		}

		public int getColumns() {
			return columns;
		}
	}

	/**
	 * Prints the tiles, a page per rows*columns of them, on the default printer, or on the one the
	 * user picks when showDialog is true.
	 * @return false if the user cancelled the printer dialog.
	 */
	public static boolean print(final PrintLayout layout, final Paintable[] tiles, String jobName, boolean showDialog) throws PrinterException {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(jobName);
		PageFormat pf = job.defaultPage();
		Paper paper = pf.getPaper();
		// margins belong to the layout, so the whole sheet is the imageable area
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		pf.setPaper(paper);
		pf.setOrientation(layout.getOrientation());
		// The count is fixed before printing so the Printable stops at the same number the layout
		// reported.
		final int pageCount = layout.getPageCount(tiles);
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat format, int pageIndex) {
				if (pageIndex >= pageCount) return NO_SUCH_PAGE;
				// The width and height are in points (1/72 inch) and cover the whole sheet,
				// because the imageable area was set to the full paper.
				layout.paint((Graphics2D)g, format.getWidth(), format.getHeight(), tiles, pageIndex);
				return PAGE_EXISTS;
			}
		}, pf);
		// If the user cancels, nothing is printed and false is returned. job.print may throw
		// PrinterException to the caller.
		if (showDialog && !job.printDialog()) return false;
		job.print();
		return true;
	}
}
