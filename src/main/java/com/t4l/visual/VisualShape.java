/*
 * Keeps a shape's outline as a GeneralPath value plus fill and stroke settings, and reshapes it by
 * transforming the stored path itself. Moving and resizing both go through transformShape, which
 * transforms a copy of the path and any clip together. The stroke is measured in parent space by
 * getStrokedShape(true) and mapped back through the inverse transform, so the outline including
 * its stroke stays in the shape's own space. Fill and stroke are each active by default and store
 * FALSE only when switched off.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.OptimizedVisualShapeRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.xbric.geom.TransformUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Map;

/**
 * A drawn shape: an outline with an optional fill and an optional stroke. The stroke is drawn in
 * the parent's space, so its width does not grow with the shape's transform.
 */
public class VisualShape extends VisualMember implements HasOptionalFill, HasStroke, CanTransform {
	private static final long serialVersionUID = 1L;

	private static final String SHAPE_KEY = "shape";
	private static final String FILL_KEY = "fill";
	private static final String FILL_ACTIVE_KEY = "fill active";
	private static final String STROKE_KEY = "stroke";
	private static final String STROKE_PAINT_KEY = "stroke paint";
	private static final String STROKE_ACTIVE_KEY = "stroke active";
	private static final String LINE_KEY = "line";

	protected VisualShape() {
	}

	/** A shape with this outline, a white fill and a black 2 pixel stroke. */
	public VisualShape(Shape outline) {
		// The outline is copied into a new path, so later changes to the caller's shape don't
		// reach this one.
		setValue(SHAPE_KEY, new GeneralPath(outline));
		setFill(Color.white);
		setStroke(new BasicStroke(2));
		setStrokePaint(Color.black);
		setDirty(false);
	}

	public VisualShape(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		readNode(reader, context, td);
	}

	public VisualShape(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		readNode(tag, resources, td);
	}

	/** Reads an old "box" member (a rectangle saved by its bounds) as a shape. */
	public static VisualShape convertVisualBox(StaxDocumentReader reader, DocumentNodeParseContext context,
			TaskDescription td) {
		return fromBox(new VisualShape(reader, context, td));
	}

	public static VisualShape convertVisualBox(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		return fromBox(new VisualShape(tag, resources, td));
	}

	/**
	 * A saved box has no shape value, so its outline is built from its stored bounds, or a 100 by
	 * 100 square at the origin when those are missing or not a shape.
	 */
	private static VisualShape fromBox(VisualShape s) {
		if (s.getValue(SHAPE_KEY) == null) {
			Object b = s.getValue("bounds");
			s.setValue(SHAPE_KEY, new GeneralPath(b instanceof Shape ? (Shape) b : new Rectangle2D.Float(0, 0, 100, 100)), true);
		}
		s.setDirty(false);
		return s;
	}

	@Override
	public String getXMLObjectType() {
		return "shape";
	}

	@Override
	public String getDefaultRendererName() {
		return OptimizedVisualShapeRenderer.class.getName();
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	// ---- outline ----

	private GeneralPath path() {
		Object s = getValue(SHAPE_KEY);
		// May return the stored path itself, so callers that change it clone it first; a missing
		// shape gives an empty rectangle path.
		return s instanceof GeneralPath ? (GeneralPath) s : new GeneralPath(s == null ? new Rectangle2D.Float() : (Shape) s);
	}

	public void setShape(Shape s) {
		setValue(SHAPE_KEY, new GeneralPath(s));
		invalidate();
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		GeneralPath p = (GeneralPath) path().clone();
		// The stroke area is joined to a copy only when the stroke is active and set, so an
		// unstroked shape's outline is just its path.
		if (includeStroke && isStrokeActive() && getStroke() != null)
			p.append(getStrokedShape(), false);
		return p;
	}

	/** An open path (never closed) is a line: it has no inside to fill. */
	public boolean isLine() {
		Object b = getValue(LINE_KEY);
		// An explicit line setting overrides the scan below.
		if (b != null)
			return (Boolean) b;
		for (PathIterator i = path().getPathIterator(null); !i.isDone(); i.next()) {
			// currentSegment needs a 6-float buffer for coordinates; any close segment, as in a
			// rectangle, makes the path fillable, while an open polyline or an empty path counts
			// as a line.
			if (i.currentSegment(new float[6]) == PathIterator.SEG_CLOSE)
				return false;
		}
		return true;
	}

	public void setLine(boolean b) {
		setValue(LINE_KEY, Boolean.valueOf(b));
	}

	/** False while the user is still drawing the shape. */
	public boolean isFinished() {
		// No transient value means finished; only an explicit FALSE marks a shape still being
		// drawn, and setFinished(true) removes it.
		return !Boolean.FALSE.equals(getTransientValue("finished"));
	}

	public void setFinished(boolean b) {
		setTransientValue("finished", b ? null : Boolean.FALSE);
	}

	@Override
	public void translateMember(double dx, double dy) {
		transformShape(AffineTransform.getTranslateInstance(dx, dy));
	}

	@Override
	public void setUntransformedBounds(Rectangle2D r) {
		if (isLocked())
			return;
		// Resizing reshapes the outline: the transform TransformUtils.createAffineTransform builds
		// from the current bounds and r is applied to the path; a locked shape is left as is.
		transformShape(TransformUtils.createAffineTransform(getUntransformedBounds(), r));
	}

	/** Changes the outline itself (and a clip with it). */
	private void transformShape(AffineTransform t) {
		GeneralPath p = (GeneralPath) path().clone();
		p.transform(t);
		setValue(SHAPE_KEY, p);
		Shape clip = getClipping();
		// The clip is moved by the same transform so it stays fitted to the outline.
		if (clip != null)
			setClipping(t.createTransformedShape(clip));
		invalidate();
	}

	// ---- fill ----

	public Paint getFill() {
		return SavedStyle.getPaint(this, FILL_KEY);
	}

	public void setFill(Paint p) {
		SavedStyle.setPaint(this, FILL_KEY, p);
		invalidate();
	}

	public boolean isFillActive() {
		// Active unless explicitly switched off, and never active without a fill paint.
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY)) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		// Switching on removes the value rather than storing TRUE, returning to the default state.
		setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE);
		invalidate();
	}

	// ---- stroke ----

	public Stroke getStroke() {
		return SavedStyle.getStroke(this, STROKE_KEY);
	}

	public void setStroke(Stroke s) {
		SavedStyle.setStroke(this, STROKE_KEY, s);
		invalidate();
	}

	public Paint getStrokePaint() {
		Paint p = SavedStyle.getPaint(this, STROKE_PAINT_KEY);
		// With no stored paint the stroke is black.
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		SavedStyle.setPaint(this, STROKE_PAINT_KEY, p);
		invalidate();
	}

	public boolean isStrokeActive() {
		return !Boolean.FALSE.equals(getValue(STROKE_ACTIVE_KEY)) && getStroke() != null;
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, b ? null : Boolean.FALSE);
		invalidate();
	}

	/** The area the stroke covers, in this shape's own space. */
	public Shape getStrokedShape() {
		// Mapping the parent-space stroke back keeps its width constant on screen; e.g. with the
		// shape scaled by 2, a 2-pixel stroke covers 1 unit of its own space.
		return getInverseTransform().createTransformedShape(getStrokedShape(true));
	}

	/** The area the stroke covers, in the parent's space when transformed, else in its own. */
	public Shape getStrokedShape(boolean transformed) {
		Stroke s = getStroke();
		// No stroke gives an empty area rather than null.
		if (s == null)
			return new GeneralPath();
		if (!transformed)
			return getStrokedShape();
		// Strokes the outline from getOutline(false) and copies the result into a new path.
		return new GeneralPath(s.createStrokedShape(getOutline(false)));
	}

	@Override
	public DocumentNode cloneNode() {
		DocumentNode copy = super.cloneNode();
		((VisualShape) copy).setFinished(isFinished());
		return copy;
	}
}
