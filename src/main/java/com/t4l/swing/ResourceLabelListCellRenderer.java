/*
 * Renders list cells with one reused component: getListCellRendererComponent stores the cell's
 * ResourceLabel and selection, and paintComponent then draws them. The drawing is a selection fill
 * or a faint frame, the label's image scaled down to fit, the name cut short with an ellipsis, and
 * optionally a green plus hotspot. The mode picks icon layout, with the image above and the name
 * under it, or row layout, with a small square image and the name to its right. Columns recomputes
 * the icon size and the fixed cell sizes whenever the list is resized.
 */
package com.t4l.swing;

import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.library.ResourceObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Draws ResourceLabels (or ResourceObjects, through their labels) in a list: in icon mode a
 * picture with the name under it, otherwise a small picture with the name beside it.
 */
public class ResourceLabelListCellRenderer extends JComponent implements ListCellRenderer<Object> {
	private static final long serialVersionUID = 1L;

	/** Whether cells show the "add" hotspot (a plus in the corner of the selected cell). */
	public enum HotspotOption { on, off }

	protected final LibraryViewPreference.Mode mode;
	protected int iconSize = 64;
	boolean paintDecorations = true;
	boolean paintUnselectedFrame = true;
	HotspotOption hotspot = HotspotOption.off;

	private ResourceLabel label;
	private boolean selected;

	public ResourceLabelListCellRenderer(LibraryViewPreference.Mode mode) {
		this.mode = mode;
	}

	/** Whether names are drawn. */
	public void setPaintDecorations(boolean b) {
		paintDecorations = b;
	}

	/** Whether unselected cells get a light frame. */
	public void setPaintUnselectedFrame(boolean b) {
		paintUnselectedFrame = b;
	}

	public void setShowAddHotspot(HotspotOption o) {
		hotspot = o;
	}

	public boolean isIconMode() {
		return mode == LibraryViewPreference.Mode.icon;
	}

	/** The hotspot's area in a cell of the given bounds, or null when hotspots are off. */
	public Rectangle getAddHotspot(Rectangle cell) {
		if (hotspot == HotspotOption.off)
			return null;
		// A 16 pixel square, 2 pixels in from the top and right edges: for a cell at x 0 of width
		// 72 it starts at x 54, y 2.
		return new Rectangle(cell.x + cell.width - 18, cell.y + 2, 16, 16);
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		label = value instanceof ResourceObject ? ((ResourceObject) value).getResourceLabel()
				: value instanceof ResourceLabel ? (ResourceLabel) value : new ResourceLabel(value, String.valueOf(value));
		selected = isSelected;
		setFont(list.getFont());
		setToolTipText(label.getText());
		return this;
	}

	@Override
	public Dimension getPreferredSize() {
		// Before the first render the font may be unset, so Label.font supplies the line height.
		int textHeight = paintDecorations ? getFontMetrics(getFont() == null ? UIManager.getFont("Label.font") : getFont()).getHeight() : 0;
		if (isIconMode())
			return new Dimension(iconSize + 8, iconSize + 8 + textHeight);
		// Row mode is 200 wide; its height is the larger of half the icon size and the text line,
		// plus 4.
		return new Dimension(200, Math.max(iconSize / 2, textHeight) + 4);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		FontMetrics fm = g.getFontMetrics(getFont());
		int textHeight = paintDecorations ? fm.getHeight() : 0;
		// Icon mode insets the image by 4 and keeps the text line free at the bottom; row mode
		// uses a square of side h minus 4 at the left.
		Rectangle imageArea = isIconMode() ? new Rectangle(4, 4, w - 8, h - 8 - textHeight)
				: new Rectangle(2, 2, h - 4, h - 4);
		if (selected) {
			g.setColor(UIManager.getColor("List.selectionBackground"));
			g.fillRoundRect(1, 1, w - 2, h - 2, 8, 8);
		} else if (paintUnselectedFrame) {
			g.setColor(new Color(0, 0, 0, 40));
			g.drawRect(imageArea.x, imageArea.y, imageArea.width - 1, imageArea.height - 1);
		}
		BufferedImage bi = label == null ? null : label.getImage();
		if (bi != null && imageArea.width > 0 && imageArea.height > 0) {
			// k never exceeds 1, so images are only shrunk: a 128 by 64 image in a 64 pixel square
			// gets k 0.5 and is drawn 64 by 32, centred 16 pixels down.
			double k = Math.min(1, Math.min(imageArea.width / (double) bi.getWidth(), imageArea.height / (double) bi.getHeight()));
			int iw = (int) (bi.getWidth() * k), ih = (int) (bi.getHeight() * k);
			g.drawImage(bi, imageArea.x + (imageArea.width - iw) / 2, imageArea.y + (imageArea.height - ih) / 2, iw, ih, null);
		}
		if (paintDecorations && label != null && label.getText() != null) {
			g.setFont(getFont());
			g.setColor(selected ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("List.foreground"));
			String s = label.getText();
			int room = isIconMode() ? w - 4 : w - imageArea.width - 8;
			// Each pass drops two characters and appends an ellipsis, a net loss of one, until the
			// name fits or only one character is left.
			while (s.length() > 1 && fm.stringWidth(s) > room)
				s = s.substring(0, s.length() - 2) + "\u2026";
			// Icon mode centres the name horizontally above the bottom margin; row mode starts it
			// 6 pixels past the image and centres it vertically.
			if (isIconMode())
				g.drawString(s, (w - fm.stringWidth(s)) / 2, h - 4 - fm.getDescent());
			else
				g.drawString(s, imageArea.width + 6, (h + fm.getAscent() - fm.getDescent()) / 2);
		}
		if (selected && hotspot == HotspotOption.on) {
			// Uses the same geometry as getAddHotspot, relative to this cell, so real cell bounds
			// passed to getAddHotspot give the area drawn here.
			Rectangle r = getAddHotspot(new Rectangle(0, 0, w, h));
			g.setColor(new Color(0x3a9a3a));
			g.fillOval(r.x, r.y, r.width, r.height);
			g.setColor(Color.white);
			g.setStroke(new BasicStroke(2));
			g.drawLine(r.x + 4, r.y + 8, r.x + 12, r.y + 8);
			g.drawLine(r.x + 8, r.y + 4, r.x + 8, r.y + 12);
		}
		g.dispose();
	}

	/** A renderer that sizes cells so that a given number of columns fill the list's width. */
	public static class Columns extends ResourceLabelListCellRenderer {
		private static final long serialVersionUID = 1L;
		final int columns;
		final JList<?> list;

		public Columns(LibraryViewPreference.Mode mode, int columns, JList<?> list) {
			super(mode);
			this.columns = columns;
			this.list = list;
			list.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					resize();
				}
			});
			resize();
		}

		void resize() {
			int width = list.getWidth();
			// Before layout the list may have no width, so the parent's width is tried next, and
			// then the width of that many cells at the current icon size.
			if (width <= 0 && list.getParent() != null)
				width = list.getParent().getWidth();
			if (width <= 0)
				width = (iconSize + 8) * columns;
			// The width is split evenly with a floor of 24: a 400 pixel list with 5 columns gives
			// 80 pixel cells and an iconSize of 72.
			int cell = Math.max(24, width / columns);
			if (isIconMode()) {
				// Set before the height is read below, because getPreferredSize uses iconSize.
				iconSize = cell - 8;
				list.setFixedCellWidth(cell);
			} else {
				list.setFixedCellWidth(-1);
			}
			list.setFixedCellHeight(getPreferredSize().height);
		}
	}
}
