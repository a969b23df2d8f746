/* A small replacement for outside code (com.bric, no registry serves it), written from its callers:
 * how tiles are laid out on printed pages. */
package com.bric.print;

import com.bric.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * The layout of printed pages: orientation (PageFormat.PORTRAIT or LANDSCAPE), margins and the
 * padding between cells in points, and a grid of rows and columns. Each page holds rows*columns
 * tiles, each scaled to fit its cell and centered in it.
 */
public class PrintLayout {
	/** US Letter, in points, portrait. */
	public static final double PAPER_WIDTH = 612, PAPER_HEIGHT = 792;

	private int orientation = PageFormat.PORTRAIT;
	private Insets insets = new Insets(36, 36, 36, 36);
	private int innerPadding = 36;
	private int rows = 1, columns = 1;

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public Insets getInsets() {
		return (Insets)insets.clone();
	}

	public void setInsets(Insets insets) {
		this.insets = (Insets)insets.clone();
	}

	public int getInnerPadding() {
		return innerPadding;
	}

	public void setInnerPadding(int innerPadding) {
		this.innerPadding = innerPadding;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getTilesPerPage() {
		return rows*columns;
	}

	/** The number of pages the tiles fill. */
	public int getPageCount(Paintable[] tiles) {
		return (tiles.length+getTilesPerPage()-1)/getTilesPerPage();
	}

	/** The page width for this orientation, on Letter paper. */
	public double getPageWidth() {
		return orientation == PageFormat.PORTRAIT ? PAPER_WIDTH : PAPER_HEIGHT;
	}

	public double getPageHeight() {
		return orientation == PageFormat.PORTRAIT ? PAPER_HEIGHT : PAPER_WIDTH;
	}

	/** The cells of a page of the given size, row by row. */
	public Rectangle2D[] getCells(double pageWidth, double pageHeight) {
		double w = (pageWidth-insets.left-insets.right-(columns-1)*innerPadding)/columns;
		double h = (pageHeight-insets.top-insets.bottom-(rows-1)*innerPadding)/rows;
		Rectangle2D[] cells = new Rectangle2D[rows*columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				cells[r*columns+c] = new Rectangle2D.Double(insets.left+c*(w+innerPadding), insets.top+r*(h+innerPadding), Math.max(0, w), Math.max(0, h));
			}
		}
		return cells;
	}

	/** Paints one page of tiles on a page of the given size (null tiles leave their cell blank). */
	public void paint(Graphics2D g, double pageWidth, double pageHeight, Paintable[] tiles, int pageIndex) {
		Rectangle2D[] cells = getCells(pageWidth, pageHeight);
		for (int i = 0; i < cells.length; i++) {
			int k = pageIndex*cells.length+i;
			if (k >= tiles.length || tiles[k] == null) continue;
			Paintable p = tiles[k];
			Rectangle2D cell = cells[i];
			if (p.getWidth() <= 0 || p.getHeight() <= 0) continue;
			double scale = Math.min(cell.getWidth()/p.getWidth(), cell.getHeight()/p.getHeight());
			Graphics2D g2 = (Graphics2D)g.create();
			g2.translate(cell.getCenterX()-p.getWidth()*scale/2, cell.getCenterY()-p.getHeight()*scale/2);
			g2.transform(AffineTransform.getScaleInstance(scale, scale));
			g2.clipRect(0, 0, p.getWidth(), p.getHeight());
			p.paint(g2);
			g2.dispose();
		}
	}
}
