/*
 * Picks, per shape, among three internal renderers and itself. Shapes whose default look has an
 * active effect are painted wholly by a delegate with snapshot caching. Other shapes use this
 * class's own painting, where fills go to the basic renderer or the clipped-context renderer and
 * strokes get custom handling. Cache, uncache, invalidate and isCached each go to this renderer
 * and then all three delegates, so cached data on a shape is handled whichever delegate produced
 * it.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.Map;

public class OptimizedVisualShapeRenderer extends BasicVisualShapeRenderer {

	BasicVisualShapeRenderer basicRenderer = new BasicVisualShapeRenderer();
	BasicVisualShapeRenderer basicRendererWithSnapshots = new BasicVisualShapeRenderer();
	ClippedContextVisualShapeRenderer clippedContextRenderer = new ClippedContextVisualShapeRenderer();

	/**
	 * Snapshot caching is switched on only for the dedicated delegate and off for this renderer,
	 * so effect-free shapes painted through super.paint take no snapshots.
	 */
	public OptimizedVisualShapeRenderer() {
		basicRendererWithSnapshots.setSnapshotCachingEnabled(null,true);
		setSnapshotCachingEnabled(null,false);
	}

	@Override
	public void paint(Graphics2D g,VisualShape visualShape,Map<RenderOption,Object> options) {
		if(visualShape.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive()) {
			/*
			 * Shapes with an active effect are painted by the renderer that
			 * has snapshot caching enabled.
			 */
			basicRendererWithSnapshots.paint(g,visualShape,options);
		} else {
			super.paint(g,visualShape,options);
		}
	}

	@Override
	public void paintFill(Graphics2D g,VisualShape visualShape) {
		Paint fill = visualShape.getFill();
		Object resolutionHint = g.getRenderingHint(VisualComponent.KEY_RESOLUTION);
		// Clipping is listed here because the clipped-context renderer would fall back to the
		// basic fill anyway. Any non-Color paint without the quality hint and without clipping
		// takes the paint-context path.
		boolean simpleFill = (fill instanceof Color) || VisualComponent.VALUE_RESOLUTION_QUALITY.equals(resolutionHint) || visualShape.getClipping()!=null;
		if(simpleFill) {
			basicRenderer.paintFill(g,visualShape);
		} else {
			clippedContextRenderer.paintFill(g,visualShape);
		}
	}

	@Override
	public void cache(VisualShape visualShape) {
		super.cache(visualShape);
		basicRenderer.cache(visualShape);
		clippedContextRenderer.cache(visualShape);
		basicRendererWithSnapshots.cache(visualShape);
	}

	@Override
	public void uncache(VisualShape visualShape) {
		super.uncache(visualShape);
		basicRenderer.uncache(visualShape);
		clippedContextRenderer.uncache(visualShape);
		basicRendererWithSnapshots.uncache(visualShape);
	}

	@Override
	public CachedState isCached(VisualShape shape) {
		CachedState stateA = super.isCached(shape);
		CachedState stateB = basicRenderer.isCached(shape);
		CachedState stateC = clippedContextRenderer.isCached(shape);
		CachedState stateD = basicRendererWithSnapshots.isCached(shape);
		// All four states are merged, so the result reflects every delegate and not only the one
		// that last painted this shape.
		return combine(stateD,combine(stateC,combine(stateA,stateB)));
	}

	@Override
	public void invalidate(VisualShape visualShape,Collection<String> attributes) {
		super.invalidate(visualShape,attributes);
		basicRenderer.invalidate(visualShape,attributes);
		clippedContextRenderer.invalidate(visualShape,attributes);
		basicRendererWithSnapshots.invalidate(visualShape,attributes);
	}

	@Override
	public void paintStroke(Graphics2D g,VisualShape visualShape) {
		Stroke stroke = visualShape.getStroke();
		// Works on a copy so the inverse transform, paint and stroke set here do not leak into the
		// caller's graphics; the copy is disposed on both exit paths.
		g = (Graphics2D)g.create();
		g.transform(visualShape.getInverseTransform());
		if(visualShape.isStrokeActive() && stroke!=null) {
			g.setPaint(visualShape.getStrokePaint());
			// Exact class equality sends BasicStroke subclasses to the else branch. SVG graphics
			// are recognised only by a class name containing "SVG".
			if(stroke.getClass().equals(BasicStroke.class) || g.getClass().getName().indexOf("SVG")!=-1) {
				Shape shape = visualShape.getOutline(false,false,false,null);
				/*
				 * Plain BasicStrokes (and SVG graphics) draw the outline
				 * directly with the stroke.
				 */
				g.setStroke(stroke);
				g.draw(shape);
			} else {
				if(stroke instanceof BasicStroke) {
					/*
					 * Dashed strokes are filled as a stroked shape in device
					 * space.
					 */
					BasicStroke b = (BasicStroke)stroke;
					float[] f = b.getDashArray();
					// A non-null dash array takes this path. The stroked shape is filled under an
					// identity transform, so its coordinates are treated as device space. Other
					// strokes fill getStrokedShape(true) under the current transform.
					if(f!=null) {
						AffineTransform t = g.getTransform();
						Shape outline = visualShape.getStrokedShape();
						g.setTransform(new AffineTransform());
						g.fill(outline);
						g.setTransform(t);
						g.dispose();
						return;
					}
				}
				Shape outline = visualShape.getStrokedShape(true);
				g.fill(outline);
			}
		}
		g.dispose();
	}

}
