/*
 * Keeps a window rectangle and a vertical scroll offset as stored values, and paints its children
 * clipped to that rectangle and shifted up by the offset. The read factories build an empty pane,
 * fill it from either XML form and then clear the dirty flag. Moving the pane moves its children
 * by the same amount, so content keeps its place relative to the window.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Map;

/** A window onto its one member (usually long text), showing it from a scroll offset down. */
public class VisualScrollPane extends VisualMember {
	private static final long serialVersionUID = 1L;

	private static final String BOUNDS_KEY = "bounds", SCROLL_KEY = "scroll";

	protected VisualScrollPane() {
	}

	public static VisualScrollPane read(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		VisualScrollPane p = new VisualScrollPane();
		p.readNode(reader, context, td);
		p.setDirty(false);
		return p;
	}

	public static VisualScrollPane read(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		VisualScrollPane p = new VisualScrollPane();
		p.readNode(tag, resources, td);
		p.setDirty(false);
		return p;
	}

	@Override
	public String getXMLObjectType() {
		return "scroll";
	}

	private Rectangle2D rect() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// A pane without stored bounds is 200 by 150 at the origin; stored bounds are cloned so
		// callers can't change the stored rectangle.
		return r == null ? new Rectangle2D.Float(0, 0, 200, 150) : (Rectangle2D) r.clone();
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		return rect();
	}

	public float getScroll() {
		Number n = (Number) getValue(SCROLL_KEY);
		return n == null ? 0 : n.floatValue();
	}

	public void setScroll(float y) {
		// Negative offsets are clamped to 0, e.g. -30 stores 0; there is no upper limit here.
		setValue(SCROLL_KEY, Float.valueOf(Math.max(0, y)));
		invalidate();
	}

	@Override
	public void setUntransformedBounds(Rectangle2D r) {
		// A locked pane ignores new bounds.
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, r.getBounds2D());
		invalidate();
	}

	@Override
	public void translateMember(double dx, double dy) {
		Rectangle2D r = rect();
		setUntransformedBounds(new Rectangle2D.Double(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight()));
		// Children are moved by the same offsets as the window.
		for (int i = 0; i < getChildCount(); i++)
			((VisualMember) getChildAt(i)).translate(dx, dy);
	}

	/** Paints the member inside the window, moved up by the scroll offset (the generic renderer calls this). */
	public void paintMemberChildren(Graphics2D g) {
		// Drawing on a copy keeps the clip and translation from reaching the caller's graphics.
		g = (Graphics2D) g.create();
		g.clip(rect());
		// Shifting up by the offset means, e.g. with a scroll of 40, child content at y 140 is
		// drawn at y 100.
		g.translate(0, -getScroll());
		for (int i = 0; i < getChildCount(); i++)
			((VisualMember) getChildAt(i)).paint(VisualCanvas.DEFAULT_TICK, g, false, true, false);
		g.dispose();
	}
}
