/*
 * A page of a document: a rectangle with an optional background fill, whose children are its
 * members. Size, fill, duration, guides, units and flags are stored as node values, with defaults
 * filled in when missing; the fill goes through SavedStyle. Painting sets rendering hints on a
 * copy of the graphics and passes the tick to the renderer, by default the nested Renderer. That
 * renderer fills the background and paints each member on its own graphics copy. The thumbnail is
 * made on first use and refreshed through the renderer's invalidate.
 */
package com.t4l.visual;

import com.t4l.awt.HasOptionalFill;
import com.t4l.geom.RectangularTransform;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * A page (an animation frame): a rectangle with a background fill holding members. It lasts
 * getDuration() seconds in an animation; ticks given to paint are percents of that duration,
 * and DEFAULT_TICK paints the still page.
 */
public class VisualCanvas extends VisualComponent implements HasOptionalFill {
	private static final long serialVersionUID = 1L;

	/** The tick that paints a canvas as a still page, without animation. */
	public static final int DEFAULT_TICK = -1;

	/** Whether saved documents always carry a preview image. */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	/**
	 * A missing key reads as a default (640 by 480, one second, pixels, fill active), and the
	 * setters store null to mean a flag is on or off by default.
	 */
	private static final String WIDTH_KEY = "width", HEIGHT_KEY = "height", FILL_KEY = "fill",
			FILL_ACTIVE_KEY = "fill active", DURATION_KEY = "duration", GUIDES_KEY = "guides",
			UNITS_KEY = "units", CONSTRAIN_KEY = "constrain children";

	protected VisualCanvas() {
	}

	/** An empty white canvas of the given size. */
	public VisualCanvas(float width, float height) {
		setWidth(width);
		setHeight(height);
		setFill(Color.white);
		// Clears the dirty state so a newly made canvas doesn't count as changed.
		setDirty(false);
	}

	/** Reads a canvas; resource names the package it came from (may be null). */
	public VisualCanvas(StaxDocumentReader reader, String resource, DocumentNodeParseContext context,
			boolean printErrors, TaskDescription td, Dimension thumbnailSize) {
		loadKeys(reader, context);
		try {
			loadChildren(reader, context, td);
		} catch (RuntimeException e) {
			// Errors while loading children are printed only on request and are always rethrown,
			// so the constructor never finishes with a half-loaded canvas.
			if (printErrors)
				e.printStackTrace();
			throw e;
		}
		if (resource != null)
			setTransientValue("resource", resource, true);
		setDirty(false);
	}

	public VisualCanvas(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		loadKeys(tag, resources);
		// Each NODE_ELEMENT child tag becomes a member through DocumentNodeFactory, in document
		// order.
		for (XMLTag child : tag.getTags(NODE_ELEMENT))
			add(DocumentNodeFactory.createVisualMember(child, resources, td));
		setDirty(false);
	}

	@Override
	public String getXMLObjectType() {
		return "canvas";
	}

	@Override
	public String getDefaultRendererName() {
		return Renderer.class.getName();
	}

	// ---- size ----

	public float getWidth2D() {
		Number n = (Number) getValue(WIDTH_KEY);
		return n == null ? 640 : n.floatValue();
	}

	public float getHeight2D() {
		Number n = (Number) getValue(HEIGHT_KEY);
		return n == null ? 480 : n.floatValue();
	}

	@Override
	public int getWidth() {
		// Rounded to the nearest whole unit: a width of 640.6 gives 641.
		return Math.round(getWidth2D());
	}

	@Override
	public int getHeight() {
		return Math.round(getHeight2D());
	}

	public void setWidth(float w) {
		setValue(WIDTH_KEY, Float.valueOf(w));
	}

	public void setHeight(float h) {
		setValue(HEIGHT_KEY, Float.valueOf(h));
	}

	@Override
	public Rectangle2D getBounds() {
		return new Rectangle2D.Float(0, 0, getWidth2D(), getHeight2D());
	}

	public Point2D getCenter() {
		return new Point2D.Float(getWidth2D() / 2, getHeight2D() / 2);
	}

	/** Moves the member so its center is the canvas's center. */
	public void center(VisualMember m) {
		Rectangle2D r = m.getBounds();
		// Moves the center of the member's bounds onto the canvas center: bounds centred at (100,
		// 50) on a 640 by 480 canvas move by (220, 190).
		m.translate(getWidth2D() / 2 - r.getCenterX(), getHeight2D() / 2 - r.getCenterY());
	}

	/** Applies t to every member (used when the canvas is resized). */
	public void moveContents(RectangularTransform t) {
		// The affine transform is built once and applied to each member's bounds, and the
		// transformed bounding box becomes the new bounds.
		AffineTransform a = t.createAffineTransform();
		for (DocumentNode n : getChildArray()) {
			VisualMember m = (VisualMember) n;
			boolean locked = m.isLocked();
			// Locked members are moved too: the lock is lifted for setBounds and its old state is
			// restored afterwards.
			m.setLocked(false);
			Rectangle2D r = m.getBounds();
			m.setBounds(a.createTransformedShape(r).getBounds2D());
			m.setLocked(locked);
		}
	}

	// ---- fill ----

	public Paint getFill() {
		return SavedStyle.getPaint(this, FILL_KEY);
	}

	public void setFill(Paint p) {
		SavedStyle.setPaint(this, FILL_KEY, p);
	}

	public boolean isFillActive() {
		// Active unless switched off with FALSE, and never active without a fill.
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY)) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		// Switching it on stores null, so only the off state is saved.
		setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE);
	}

	// ---- settings ----

	/** How long the canvas shows in an animation, in seconds. */
	public float getDuration() {
		Number n = (Number) getValue(DURATION_KEY);
		return n == null ? 1 : n.floatValue();
	}

	public void setDuration(float seconds) {
		setValue(DURATION_KEY, Float.valueOf(seconds));
	}

	public Guides getGuides() {
		Guides g = (Guides) getValue(GUIDES_KEY);
		// A missing value gives a fresh default Guides on each call, and that object isn't stored;
		// changes to it last only once passed to setGuides.
		return g == null ? new Guides() : g;
	}

	public void setGuides(Guides g) {
		setValue(GUIDES_KEY, g);
	}

	public UnitConversion.Unit getUnits() {
		UnitConversion.Unit u = (UnitConversion.Unit) getValue(UNITS_KEY);
		return u == null ? UnitConversion.Unit.PIXELS : u;
	}

	public void setUnits(UnitConversion.Unit u) {
		setValue(UNITS_KEY, u);
	}

	/** Whether members are kept inside the canvas. */
	public boolean isConstrainingChildren() {
		// Off unless TRUE is stored; turning it off removes the key.
		return Boolean.TRUE.equals(getValue(CONSTRAIN_KEY));
	}

	public void setConstrainingChildren(boolean b) {
		setValue(CONSTRAIN_KEY, b ? Boolean.TRUE : null);
	}

	public boolean isRulersVisible() {
		return Boolean.TRUE.equals(getTransientValue("rulers visible"));
	}

	public void setRulersVisible(boolean b) {
		setTransientValue("rulers visible", Boolean.valueOf(b));
	}

	public VisualCanvasGroup getCanvasGroup() {
		// Null when the canvas has no parent or its parent is another kind of node.
		return getParent() instanceof VisualCanvasGroup ? (VisualCanvasGroup) getParent() : null;
	}

	/** Whether any member changes over time. */
	public boolean isAnimated() {
		for (DocumentNode n : getChildArray()) {
			// Children that aren't members are ignored, and the first animated member ends the
			// scan.
			if (n instanceof VisualMember && ((VisualMember) n).isAnimated())
				return true;
		}
		return false;
	}

	// ---- painting ----

	public void paint(Graphics2D g, boolean highQuality) {
		paint(DEFAULT_TICK, g, highQuality);
	}

	/** Paints the background and members at a tick (a percent of the duration, or DEFAULT_TICK). */
	public void paint(float tick, Graphics2D g, boolean highQuality) {
		// Hints go on a copy, so the caller's graphics keeps its own settings.
		g = (Graphics2D) g.create();
		if (highQuality) {
			// High quality adds the shared quality hints and the resolution hint; otherwise only
			// antialiasing is turned on.
			g.addRenderingHints(qualityHints);
			g.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
		} else {
			g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		}
		Map<VisualComponentRenderer.RenderOption, Object> options = new java.util.HashMap<VisualComponentRenderer.RenderOption, Object>();
		// The tick reaches the renderer as TICK_OPTION in a fresh option map.
		options.put(VisualComponentRenderer.TICK_OPTION, Float.valueOf(tick));
		getRenderer().paint(g, this, options);
		g.dispose();
	}

	protected void paintBackground(Graphics2D g) {
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(getBounds());
		}
	}

	/** The largest preview image saved with a document. */
	public Dimension getMaximumPreviewSize() {
		return new Dimension(320, 240);
	}

	/** An image of the canvas fitted inside maxSize. */
	public BufferedImage createPreviewImage(Dimension maxSize) {
		Dimension d = com.bric.image.pixel.Scaling.scaleDimensionsProportionally(new Dimension(getWidth(), getHeight()), maxSize);
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Maps canvas units onto the image: a 640 by 480 canvas drawn into a 320 by 240 image is
		// scaled by 0.5 each way.
		g.scale((double) d.width / getWidth2D(), (double) d.height / getHeight2D());
		paint(g, true);
		g.dispose();
		return bi;
	}

	/** The thumbnails of this canvas, made on first use. */
	public VisualCanvasThumbnail getThumbnail() {
		// Kept as a transient value, so one thumbnail object is reused until Renderer.invalidate
		// tells it to refresh.
		VisualCanvasThumbnail t = (VisualCanvasThumbnail) getTransientValue("thumbnail");
		if (t == null) {
			t = new VisualCanvasThumbnail(this);
			setTransientValue("thumbnail", t, true);
		}
		return t;
	}

	/**
	 * A group holding copies of this canvas's members, with a rectangle of the background under
	 * them when includeBackground.
	 */
	public VisualMember convertToVisualMember(boolean includeBackground) {
		java.util.List<VisualMember> list = new java.util.ArrayList<VisualMember>();
		// The background becomes an unstroked VisualShape with the same fill, put first so it lies
		// under the copied members.
		if (includeBackground && isFillActive()) {
			VisualShape bg = new VisualShape(getBounds());
			bg.setFill(getFill());
			bg.setStrokeActive(false);
			list.add(bg);
		}
		for (DocumentNode n : getChildArray())
			list.add((VisualMember) n.cloneNode());
		// A single item is returned without a group: a canvas with one member and no active
		// background gives that member's clone.
		if (list.size() == 1)
			return list.get(0);
		VisualGroup g = VisualGroup.factory.create(list.toArray(new VisualMember[list.size()]));
		g.setName(getName());
		return g;
	}

	/** The grid and guides of a canvas. */
	public static class Guides implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public static final int GRID_VISIBLE = 1, GRID_SNAP = 2, SNAP = 4;

		private boolean gridVisible, gridSnap, guideSnap;
		/**
		 * Grid spacing: 20 by default, and never below 1.
		 */
		private int gridSize = 20;

		public boolean isGridVisible() {
			return gridVisible;
		}

		public void setGridVisible(boolean b) {
			gridVisible = b;
		}

		public boolean isGridSnapOn() {
			return gridSnap;
		}

		public void setGridSnapOn(boolean b) {
			gridSnap = b;
		}

		public boolean isGuideSnapOn() {
			return guideSnap;
		}

		public void setGuideSnapOn(boolean b) {
			guideSnap = b;
		}

		public int getGridSize() {
			return gridSize;
		}

		public void setGridSize(int size) {
			// Sizes below 1 are raised to 1: both 0 and -5 give 1.
			gridSize = Math.max(1, size);
		}

		@Override
		public Guides clone() {
			try {
				// All fields are primitives, so the shallow copy from Object.clone shares nothing
				// with the original.
				return (Guides) super.clone();
			} catch (CloneNotSupportedException e) {
				// Guides implements Cloneable, so super.clone doesn't throw this.
				throw new RuntimeException(e);
			}
		}
	}

	/** Paints a canvas: its background, then its members. */
	public static class Renderer implements VisualComponentRenderer<VisualCanvas> {
		public void paint(Graphics2D g, VisualCanvas canvas, Map<RenderOption, Object> options) {
			Object tick = options == null ? null : options.get(TICK_OPTION);
			// With no options or no tick, the still page is painted.
			float t = tick == null ? DEFAULT_TICK : ((Number) tick).floatValue();
			Graphics2D g2 = (Graphics2D) g.create();
			// Members are clipped to the canvas rectangle, and the background is painted first so
			// members are drawn over it.
			g2.clip(canvas.getBounds());
			canvas.paintBackground(g2);
			for (DocumentNode n : canvas.getChildArray()) {
				if (n instanceof VisualMember) {
					VisualMember m = (VisualMember) n;
					boolean wasCached = m.isCached();
					// Each member gets its own graphics copy, so a transform or clip it sets
					// doesn't reach the next member.
					Graphics2D g3 = (Graphics2D) g2.create();
					try {
						m.paint(t, g3, false, true, false);
					} finally {
						g3.dispose();
						// A member that was cached before painting is cached again afterwards,
						// even when painting throws.
						if (wasCached)
							m.cache();
					}
				}
			}
			g2.dispose();
		}

		public CachedState isCached(VisualCanvas c) {
			// The canvas itself keeps no cached image, so cache and uncache do nothing.
			return CachedState.NOT_APPLICABLE;
		}

		public void cache(VisualCanvas c) {
		}

		public void uncache(VisualCanvas c) {
		}

		public void invalidate(VisualCanvas c, Collection<String> names) {
			// Only a thumbnail that has already been made is invalidated, and the names of the
			// changed values are not looked at.
			VisualCanvasThumbnail t = (VisualCanvasThumbnail) c.getTransientValue("thumbnail");
			if (t != null)
				t.invalidate();
		}
	}
}
