/*
 * Paints a shape's fill and stroke, and for each non-solid fill picks one of three routes:
 * painting it directly, rasterizing it once and clipping it to the outline, or keeping a fill
 * image on the shape as a transient value. createFillCache builds that image by masking the
 * rasterized paint with the shape's outline, and records a dirty flag that invalidate sets back to
 * true. cache hands the in-memory image to shape.cache and then returns it to the image pool,
 * while uncache reads it back when none is in memory. isCached merges the fill's state with the
 * superclass state.
 */
package com.t4l.visual.renderer;

import com.bric.graphics.OptimizedGraphics2D;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Collection;

/**
 * Shape renderer with deprecated rendering enabled that keeps a cached image of non-solid fills.
 * @see BasicVisualShapeRenderer
 */
public class OriginalVisualShapeRenderer extends BasicVisualShapeRenderer {
	
	/**
	 * Key under which the fill image is passed to shape.cache and shape.uncache, separate from the
	 * two transient-value keys below.
	 */
	private static final String FILL_CACHE_KEY = "fill.cache";
	
	private static final String FILL_CACHE_IMAGE = "OriginalVisualShapeRenderer.fillCacheImage";
	/**
	 * Stored as a Boolean; any value other than Boolean.FALSE, including no value at all, is read
	 * as dirty.
	 */
	private static final String FILL_CACHE_DIRTY = "OriginalVisualShapeRenderer.fillCacheDirty";
	
	/** Default constructor */
	public OriginalVisualShapeRenderer() {
		setDeprecatedRenderingEnabled(null, true);
	}
	
	@Override
	public void paintFill(Graphics2D g, VisualShape shape) {
		
		if (shape.isFillActive() && !shape.isLine() == true) {
			
			Paint fill = shape.getFill();
			
			Shape outline = shape.getUntransformedOutline(false);
			Rectangle buffer = outline.getBounds();
			
			Object res = g.getRenderingHint(VisualComponent.KEY_RESOLUTION);
			// For example, a 40x40 gradient is painted straight through g.fill, while a 120x80
			// gradient is not.
			boolean simpleFill = fill instanceof Color ||
				VisualComponent.VALUE_RESOLUTION_QUALITY.equals(res) ||
				(buffer.getWidth() < 50 && buffer.getHeight() < 50);
			
			if (simpleFill == true) {
				g.setPaint(fill);
				g.fill(outline);
				return;
			}
			else if (buffer.getWidth() < 200 && buffer.getHeight() < 200 && hasOpaqueStroke(shape) == true) {
				// The translation maps the outline bounds' corner to raster pixel (0,0), so the
				// scratch image lines up when drawn at buffer.x, buffer.y.
				AffineTransform at = AffineTransform.getTranslateInstance(-buffer.x, -buffer.y);
				BufferedImage scratch = ImageUtilities.checkoutImage((int)buffer.getWidth(), (int)buffer.getHeight(), BufferedImage.TYPE_INT_ARGB);
				PaintContext pc = fill.createContext(null, null, null, at, null);
				Raster r = pc.getRaster(0, 0, scratch.getWidth(), scratch.getHeight());
				scratch.getRaster().setDataElements(0, 0, r);
				// The caller's clip is saved and restored so that clipping to the outline does not
				// affect later painting such as the stroke.
				Shape clip0 = g.getClip();
				g.clip(outline);
				g.drawImage(scratch, buffer.x, buffer.y, null);
				g.setClip(clip0);
				ImageUtilities.checkinImage(scratch);
				pc.dispose();
				return;
			}
			// createFillCache returns null for a null or solid fill, in which case the shape is
			// filled directly.
			BufferedImage image = createFillCache(shape);
			if (image != null)
				VisualComponent.drawImage(g, image, buffer, null);
			else {
				g.setPaint(fill);
				g.fill(outline);
			}
		}
	}
	
	/**
	 * False whenever no stroke is active; otherwise the stroke paint must report OPAQUE
	 * transparency.
	 */
	private boolean hasOpaqueStroke(VisualShape vs) {
		return vs.isStrokeActive() && vs.getStrokePaint().getTransparency() == Transparency.OPAQUE;
	}
	
	@Override
	public void paintStroke(Graphics2D g, VisualShape shape) {
		Stroke stroke = shape.getStroke();
		if (shape.isStrokeActive() == true && stroke != null) {
			
			g.setPaint(shape.getStrokePaint());
			// Only an exact BasicStroke, or a graphics whose class name contains "SVG", is drawn
			// with g.draw; any other stroke is filled as its stroked shape.
			if (stroke.getClass().equals(BasicStroke.class) || g.getClass().getName().indexOf("SVG") > -1) {
				Shape outline = shape.getUntransformedOutline(false);
				g.setStroke(stroke);
				g.draw(outline);
			}
			else {
				if (stroke instanceof BasicStroke) {
					//dashed strokes are filled as an outline in device space
					BasicStroke b = (BasicStroke)stroke;
					float[] f = b.getDashArray();
					if (f != null) {
						AffineTransform t = g.getTransform();
						Shape outline = shape.getStrokedShape();
						// The outline is moved into device space and the transform is set to
						// identity while filling, so it is not transformed twice; the original
						// transform is restored afterwards.
						outline = t.createTransformedShape(outline);
						g.setTransform(new AffineTransform());
						g.fill(outline);
						g.setTransform(t);
						return;
					}
				}
				Shape outline = shape.getStrokedShape();
				g.fill(outline);
			}
		}
	}
	
	/**
	 * The finally block writes the image and dirty flag back to the shape on every exit, including
	 * early null returns and exceptions.
	 */
	private BufferedImage createFillCache(VisualShape shape) {
		BufferedImage image = (BufferedImage)shape.getTransientValue(FILL_CACHE_IMAGE);
		boolean dirty = !Boolean.FALSE.equals(shape.getTransientValue(FILL_CACHE_DIRTY));
		try {
			// An image that is in memory and clean is returned unchanged.
			if (shape.isFillActive() && !shape.isLine() && (dirty == true || image == null)) {
				Paint fill = shape.getFill();
				if (fill instanceof Color || fill == null)
					return null;
				Shape s = shape.getUntransformedOutline(false);
				Rectangle b2 = s.getBounds();
				// Empty bounds are grown to 1x1 so that the pooled image always has a positive
				// size.
				if (b2.width <= 0 || b2.height <= 0) {
					b2.width = 1;
					b2.height = 1;
				}
				// Clean but not in memory: the image is reloaded from the shape's cache, and if
				// that throws, it is rebuilt below.
				if (dirty == false) {
					if (image != null)
						ImageUtilities.checkinImage(image);
					try {
						image = shape.uncache(null, FILL_CACHE_KEY);
						return image;
					}
					catch (Exception ignored) {}
				}
				
				if (image == null) {
					image = ImageUtilities.checkoutImage(b2.width, b2.height, BufferedImage.TYPE_INT_ARGB);
				}
				else if (b2.width != image.getWidth() || b2.height != image.getHeight()) {
					ImageUtilities.checkinImage(image);
					image = ImageUtilities.checkoutImage(b2.width, b2.height, BufferedImage.TYPE_INT_ARGB);
				}
				boolean complete = false;
				
				Graphics2D g2 = new OptimizedGraphics2D(image.createGraphics());
				// Clears the image, fills the outline in opaque black, then switches to SrcIn so
				// later paint shows only where the outline has alpha, which keeps antialiased
				// edges.
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, b2.width, b2.height);
				g2.setComposite(AlphaComposite.SrcOver);
				g2.setRenderingHints(ImageUtilities.qualityHints);
				g2.translate(-b2.x, -b2.y);
				g2.setColor(Color.black);
				g2.fill(s);
				g2.setComposite(AlphaComposite.SrcIn);
				
				//optimization: if it's a CachingTexturePaint that hasn't been stretched, we can just
				//use the image!
				if (fill instanceof CachingTexturePaint) {
					CachingTexturePaint p = (CachingTexturePaint)fill;
					Rectangle2D r = p.getAnchorRect();
					// This holds only when the texture is anchored at (0,0) and reaches at least
					// the right and bottom edges of the shape's bounds.
					if (Math.abs(r.getX()) < 0.001 && Math.abs(r.getY() - 0) < 0.001 && r.getX() + r.getWidth() - b2.getMaxX() > -0.001
						&& r.getY() + r.getHeight() - b2.getMaxY() > -0.001) {
						// For example, an anchor of (0,0,300,200) over bounds ending at (250,180)
						// covers the shape, so the texture image is drawn as is.
						VisualComponent.drawImage(g2, p.getImage(), r, null);
						complete = true;
					}
				}
				if (complete == false) {
					
					int threshold = 200;
					// Only when both sides exceed 200 is the paint filled directly; for example,
					// 300x150 still goes through a scratch raster.
					if (b2.width > threshold && b2.height > threshold) {
						g2.setPaint(fill);
						g2.fillRect(b2.x, b2.y, b2.width, b2.height);
					}
					else {
						AffineTransform at = AffineTransform.getTranslateInstance(-b2.x, -b2.y);
						BufferedImage scratch = ImageUtilities.checkoutImage(b2.width, b2.height, BufferedImage.TYPE_INT_ARGB);
						PaintContext pc = fill.createContext(null, null, null, at, null);
						Raster r = pc.getRaster(0, 0, scratch.getWidth(), scratch.getHeight());
						scratch.getRaster().setDataElements(0, 0, r);
						g2.drawImage(scratch, b2.x, b2.y, null);
						ImageUtilities.checkinImage(scratch);
						pc.dispose();
					}
				}
				g2.dispose();
				// Cleared only after a complete build, so if an exception is thrown the finally
				// block still records the cache as dirty.
				dirty = false;
				return image;
			}
			return image;
		}
		finally {
			shape.setTransientValue(FILL_CACHE_DIRTY, dirty, true);
			shape.setTransientValue(FILL_CACHE_IMAGE, image, true);
		}
	}
	
	@Override
	public void cache(VisualShape shape) {
		super.cache(shape);
		// The in-memory image is released even when shape.cache throws an IOException.
		BufferedImage image = (BufferedImage)shape.getTransientValue(FILL_CACHE_IMAGE);
		try {
			if (image != null)
				shape.cache(image, null, FILL_CACHE_KEY, true);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		flushCachedImage(shape);
	}
	
	@Override
	public CachedState isCached(VisualShape shape) {
		CachedState s1 = super.isCached(shape);
		CachedState s2 = isFillCached(shape);
		return combine(s1, s2);
	}
	
	private CachedState isFillCached(VisualShape shape) {
		Paint fill = shape.getFill();
		if (fill instanceof Color)
			return CachedState.NOT_APPLICABLE;
		BufferedImage image = (BufferedImage)shape.getTransientValue(FILL_CACHE_IMAGE);
		if (image != null)
			return CachedState.IN_MEMORY;
		return CachedState.NOT_IN_MEMORY;
	}
	
	@Override
	public void invalidate(VisualShape shape, Collection<String> dirty) {
		super.invalidate(shape, dirty);
		
		// Marking the cache dirty makes the next createFillCache rebuild the image rather than
		// reload it.
		shape.setTransientValue(FILL_CACHE_DIRTY, Boolean.TRUE, true);
		shape.setTransientValue(FILL_CACHE_KEY, null, true);
		flushCachedImage(shape);
	}
	
	private void flushCachedImage(VisualShape shape) {
		BufferedImage image = (BufferedImage)shape.getTransientValue(FILL_CACHE_IMAGE);
		if (image != null) {
			// The transient value is cleared before the image is returned to the pool, so the
			// shape never holds a recycled image.
			shape.setTransientValue(FILL_CACHE_IMAGE, null, true);
			ImageUtilities.checkinImage(image);
		}
	}
	
	@Override
	public void uncache(VisualShape shape) {
		super.uncache(shape);
		BufferedImage image = (BufferedImage)shape.getTransientValue(FILL_CACHE_IMAGE);
		
		// An image already in memory is kept; if loading fails, nothing is stored and
		// createFillCache builds it later.
		if (image == null) {
			try {
				image = shape.uncache(null, FILL_CACHE_KEY);
				shape.setTransientValue(FILL_CACHE_IMAGE, image, true);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
