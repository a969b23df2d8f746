/*
 * Holds the state of a print request: the editor whose document is printed, a PrintLayout whose
 * rows and columns follow the chosen format, and a page index. doPrint asks createPaintables for
 * one page's worth of tiles, as many as the layout's tiles per page, and passes them with the
 * editor's name to Print.print. Printer errors go to ErrorManager rather than to the caller. The
 * base createPaintables puts the visible canvas in the first tile and fills the rest with
 * EmptyTile outlines, while createDemoTiles makes grey 400 by 300 placeholders.
 */
package com.t4l.swing;

import com.bric.awt.Paintable;
import com.bric.print.PrintLayout;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.print.Print;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.print.PrinterException;

import javax.swing.JDialog;

/**
 * The base of print dialogs: the document, the layout, which page to print (-1 for all) and the
 * format (how many tiles a page holds). createPaintables makes the tiles; doPrint prints them.
 */
public class AbstractPrintDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	protected VisualDocumentEditor docEditor;
	protected final PrintLayout printLayout;
	/**
	 * The layout is not set to NORMAL here; it keeps its own rows and columns until setPrintFormat
	 * is called.
	 */
	private Print.Format printFormat = Print.Format.NORMAL;
	private int printPageIndex = -1;

	public AbstractPrintDialog(Frame parent, VisualDocumentEditor docEditor, PrintLayout printLayout) {
		super(parent);
		this.docEditor = docEditor;
		this.printLayout = printLayout;
	}

	public void setDocumentEditor(VisualDocumentEditor docEditor) {
		this.docEditor = docEditor;
		// A new document goes back to printing every page, since the old index may not exist in
		// it.
		printPageIndex = -1;
	}

	public VisualDocumentEditor getDocumentEditor() {
		return docEditor;
	}

	/** The page to print, or -1 for every page. */
	public int getPrintPageIndex() {
		return printPageIndex;
	}

	public void setPrintPageIndex(int i) {
		printPageIndex = i;
	}

	public Print.Format getPrintFormat() {
		return printFormat;
	}

	/** Sets the format, and the layout's rows and columns with it. */
	public void setPrintFormat(Print.Format format) {
		printFormat = format;
		printLayout.setRows(format.getRows());
		printLayout.setColumns(format.getColumns());
	}

	/**
	 * The tiles to print, in a multiple of tilesPerPage. By default: the canvas the editor shows,
	 * then blank tiles; subclasses that know the document's pages tile them.
	 */
	protected Paintable[] createPaintables(int tilesPerPage) {
		final VisualCanvas canvas = docEditor.getVisualCanvasPanel().getCanvas();
		// tilesPerPage must be at least 1, or the write to tiles[0] throws.
		Paintable[] tiles = new Paintable[tilesPerPage];
		tiles[0] = new Paintable() {
			public int getWidth() {
				// The size is read from the canvas on each call, so a later resize shows up in the
				// print.
				return canvas.getWidth();
			}
			public int getHeight() {
				return canvas.getHeight();
			}
			public void paint(Graphics2D g) {
				canvas.paint(g, true);
			}
		};
		for (int i = 1; i < tilesPerPage; i++) {
			// Blank tiles take the canvas size at the time of this call; 4 tiles per page give the
			// canvas plus three outlines.
			tiles[i] = new EmptyTile(canvas.getWidth(), canvas.getHeight());
		}
		return tiles;
	}

	/** Stand-ins for the document's pages, for the preview before there is content. */
	protected Paintable[] createDemoTiles(int count) {
		Paintable[] tiles = new Paintable[count];
		for (int i = 0; i < count; i++) {
			tiles[i] = new EmptyTile(400, 300) {
				@Override
				public void paint(Graphics2D g) {
					// The fill goes down first, then super draws the light grey outline on top.
					g.setColor(new Color(0xdddddd));
					g.fillRect(0, 0, getWidth(), getHeight());
					super.paint(g);
				}
			};
		}
		return tiles;
	}

	/** Prints the tiles of the current format; showPrinterDialog first lets the user pick the printer. */
	protected void doPrint(boolean showPrinterDialog) {
		try {
			// The number of tiles per page follows the last setPrintFormat.
			Paintable[] tiles = createPaintables(printLayout.getTilesPerPage());
			Print.print(printLayout, tiles, docEditor.getName(), showPrinterDialog);
		} catch (PrinterException e) {
			ErrorManager.println(e);
		}
	}

	/** A blank tile: only its outline is printed, e.g. to fill a storyboard's last page. */
	public static class EmptyTile implements Paintable {
		private final int width, height;

		public EmptyTile(double width, double height) {
			// Rounded to whole pixels, so 400.6 becomes 401.
			this.width = (int)Math.round(width);
			this.height = (int)Math.round(height);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void paint(Graphics2D g) {
			g.setColor(Color.lightGray);
			// Using width-1 and height-1 keeps the one-pixel outline inside the tile, because
			// drawRect covers one pixel more than its size.
			g.drawRect(0, 0, width-1, height-1);
		}
	}
}
