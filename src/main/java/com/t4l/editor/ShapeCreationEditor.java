/*
 * Ties the shape tool's settings to snippet files. Setting a file through setString parses it into
 * a GeneralPath and stores that as the shape setting. getCachedPreviewImage parses the same files
 * into small icons, held in a static cache keyed by URL text. readSnippet is the single parser for
 * both uses and turns any read or parse failure into null. The editor shows only while the canvas
 * panel is in one of its modes, and it accepts no objects itself.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The editor of the shape tool: it shows in the given workspace modes and records the chosen
 * shape. Shapes come from snippet files: text holding one path in a 100x100 box, written as
 * commands M x y, L x y, Q x1 y1 x y, C x1 y1 x2 y2 x y and Z (lines starting with # are
 * comments). Choosing a file ({@link #SETTING_SHAPE_FILE}) also stores its shape under
 * {@link #SETTING_SHAPE}, where the canvas panel reads it.
 */
public abstract class ShapeCreationEditor extends Editor {
	/** The shape drawn next (a java.awt.Shape). */
	public static final String SETTING_SHAPE = "shape";
	/** The snippet file (a path or URL) the shape comes from. */
	public static final String SETTING_SHAPE_FILE = "shape.file";
	public static final String SETTING_FILLED = "shape.filled";
	public static final String SETTING_ANGLED = "shape.angled";
	public static final String SETTING_DASHED = "shape.dashed";
	/** The stroke width as a fraction (0 to 1) of the preview's size. */
	public static final String SETTING_WIDTH_RATIO = "shape.widthRatio";
	/** The stroke width in image units. */
	public static final String SETTING_WIDTH = "shape.width";

	/** A blank icon, for shapes without a preview. */
	protected static final BufferedImage clearIcon = new BufferedImage(41, 41, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Entries are only ever added, never removed, so each URL is parsed for a preview at most once
	 * per run; Hashtable's methods are synchronized.
	 */
	private static final Hashtable<String, BufferedImage> previews = new Hashtable<String, BufferedImage>();

	protected final ScrollablePreview.WorkspaceMode[] modes;

	public ShapeCreationEditor(ApplicationFrame appFrame, ScrollablePreview.WorkspaceMode[] modes) {
		super(appFrame);
		this.modes = modes;
	}

	/** Shows in its modes, when nothing is selected or the selection is accepted. */
	public boolean shouldShow() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
			return false;
		boolean inMode = false;
		// Modes are compared by identity; being in any one of the given modes is enough.
		for (ScrollablePreview.WorkspaceMode m : modes)
			if (vcp.getMode() == m)
				inMode = true;
		// An empty selection always qualifies; otherwise acceptsSelection decides.
		return inMode && (getSelection().length == 0 || acceptsSelection());
	}

	@Override
	public void setString(String key, String value) {
		// The raw string is stored first. A file key then also stores the parsed shape, or null
		// when the value is null or cannot be read.
		super.setString(key, value);
		if (SETTING_SHAPE_FILE.equals(key))
			setSetting(SETTING_SHAPE, value == null ? null : readSnippet(toURL(value)));
	}

	private static URL toURL(String s) {
		try {
			// Text containing ":/" is taken as a URL; anything else is treated as a local path and
			// turned into a file URL. A value neither form can build gives null.
			return s.contains(":/") ? new URL(s) : new File(s).toURI().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	/** The shape of a snippet file, or null if it cannot be read. */
	public static Shape readSnippet(URL url) {
		if (url == null)
			return null;
		try (InputStream in = url.openStream()) {
			StringBuilder sb = new StringBuilder();
			// Comment lines are dropped whole; the other lines are joined with spaces, so one
			// command may run across lines.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				if (!line.trim().startsWith("#"))
					sb.append(line).append(' ');
			// Commas and runs of whitespace both separate tokens, so "M 0,0 L 100 100" gives M, 0,
			// 0, L, 100, 100.
			String[] t = sb.toString().trim().split("[\\s,]+");
			GeneralPath p = new GeneralPath();
			int i = 0;
			// Each command takes its fixed count of numbers. A missing number raises
			// ArrayIndexOutOfBoundsException and a malformed one NumberFormatException, and the
			// catch below turns both into null.
			while (i < t.length) {
				// An empty token can only come from splitting an empty text, and it is skipped;
				// any other unknown command throws and so yields null.
				String c = t[i++];
				if (c.equals("M"))
					p.moveTo(f(t[i++]), f(t[i++]));
				else if (c.equals("L"))
					p.lineTo(f(t[i++]), f(t[i++]));
				else if (c.equals("Q"))
					p.quadTo(f(t[i++]), f(t[i++]), f(t[i++]), f(t[i++]));
				else if (c.equals("C"))
					p.curveTo(f(t[i++]), f(t[i++]), f(t[i++]), f(t[i++]), f(t[i++]), f(t[i++]));
				else if (c.equals("Z"))
					p.closePath();
				else if (c.length() > 0)
					throw new IllegalArgumentException("unknown command " + c);
			}
			// A file with no commands leaves the path without a current point and is reported as
			// null, not as an empty shape.
			return p.getCurrentPoint() == null ? null : p;
		} catch (Exception e) {
			return null;
		}
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	/** A 41 pixel picture of the label's snippet, made once per file; null if it has no shape. */
	protected BufferedImage getCachedPreviewImage(FileLabel label) {
		URL url = label.getURL();
		// Labels without a URL fall back to their file's absolute path.
		if (url == null && label.getFile() != null)
			url = toURL(label.getFile().getAbsolutePath());
		if (url == null)
			return null;
		// The URL's text is the cache key, so one file reached by two different spellings is drawn
		// and stored twice.
		String key = url.toString();
		BufferedImage bi = previews.get(key);
		if (bi == null) {
			Shape s = readSnippet(url);
			if (s == null)
				return null;
			bi = new BufferedImage(41, 41, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle2D b = s.getBounds2D();
			// Scales the longer side of the bounds to 33 pixels, leaving 4 pixels of margin on
			// each side of the 41. For example, 100 by 50 bounds give k = 0.33. The max with 1
			// keeps a single point from dividing by zero.
			double k = 33 / Math.max(1, Math.max(b.getWidth(), b.getHeight()));
			// Applied to points in reverse order: the bounds' center moves to the origin, is
			// scaled, then moves to the pixel center 20.5.
			AffineTransform t = AffineTransform.getTranslateInstance(20.5, 20.5);
			t.scale(k, k);
			t.translate(-b.getCenterX(), -b.getCenterY());
			g.setColor(Color.darkGray);
			g.setStroke(new BasicStroke(2));
			g.draw(t.createTransformedShape(s));
			g.dispose();
			// Only successes are cached, so a snippet that fails to read is tried again on every
			// call.
			previews.put(key, bi);
		}
		return bi;
	}

	public boolean acceptsObject(DocumentNode obj) {
		// The shape tool edits no existing object.
		return false;
	}
}
