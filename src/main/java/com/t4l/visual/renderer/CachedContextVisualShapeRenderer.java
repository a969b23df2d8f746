package com.t4l.visual.renderer;

import com.bric.graphics.OptimizedGraphics2D;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * This VisualShapeRenderer uses paint contexts to pre-paint the fill into a
 * cached image, which is then drawn in place of the fill.
 * <p>
 * Cache methods will flush image data, not just write to the file. 
 */
public class CachedContextVisualShapeRenderer extends BasicVisualShapeRenderer {

	/**
	 * These keys store the cache file path, the cached image and the dirty flag as transient
	 * values on each shape. Because the state lives on the shape, one renderer can serve many
	 * shapes.
	 */
	private static final String FILL_CACHE_FILE = "CachedContextVisualShapeRenderer.file";
	private static final String FILL_CACHE_IMAGE = "CachedContextVisualShapeRenderer.image";
	private static final String FILL_CACHE_DIRTY = "CachedContextVisualShapeRenderer.dirty";

	@Override
	public void paintFill(Graphics2D g,VisualShape visualShape) {
		Shape shape = visualShape.getUntransformedOutline(false);
		Rectangle b = shape.getBounds();
		BufferedImage fillCache = getFillCache(visualShape);
		// The fill is painted directly only when the image read back from file is null.
		if(fillCache!=null) {
			VisualComponent.drawImage(g,fillCache,b,null);
		} else {
			super.paintFill(g,visualShape);
		}
	}

	/**
	 * Creates a cached fill image covering the user-space bounds (as obtained
	 * via shape.getBounds()) of the outline of the shape.
	 */
	private BufferedImage getFillCache(VisualShape visualShape) {
		BufferedImage fillCache = (BufferedImage)visualShape.getTransientValue(FILL_CACHE_IMAGE);
		Boolean fillCacheDirty = (Boolean)visualShape.getTransientValue(FILL_CACHE_DIRTY);
		// A missing flag counts as clean, which is the state invalidate leaves behind. The next
		// call then tries the file first, and if that read throws, the exception is ignored and
		// the image is rebuilt below.
		if(fillCacheDirty==null) {
			fillCacheDirty = Boolean.FALSE;
		}
		Paint fill = visualShape.getFill();
		Shape shape = visualShape.getUntransformedOutline(false);
		Rectangle b = shape.getBounds();
		if(b.width<=0 || b.height<=0) {
			/*
			 * It is better to produce an image than to throw an
			 * IllegalArgumentException in checkoutImage.
			 */
			b.width = 1;
			b.height = 1;
		}
		if(fillCacheDirty && fillCache!=null) {
			/*
			 * We must re-generate the cache.
			 */
			ImageUtilities.checkinImage(fillCache);
			fillCache = null;
		} else if(!fillCacheDirty && fillCache==null) {
			/*
			 * No in-memory cache, see if we can uncache it.
			 */
			try {
				// A successful read is returned as is. An image already in memory is instead
				// cleared and repainted further down.
				fillCache = visualShape.uncache(null,FILL_CACHE_FILE);
				visualShape.setTransientValue(FILL_CACHE_IMAGE,fillCache,true);
				return fillCache;
			} catch(Exception e) {
			}
		}
		if(fillCache==null) {
			/*
			 * No cache, must generate from scratch.
			 */
			fillCache = ImageUtilities.checkoutImage(b.width,b.height,BufferedImage.TYPE_INT_ARGB,true);
		} else if(b.width==fillCache.getWidth() && b.height==fillCache.getHeight()) {
			/*
			 * Cache already exists. Clear it.
			 */
			Graphics2D g2 = fillCache.createGraphics();
			// Clear resets every pixel to transparent, so pixels from the previous fill can't
			// survive outside the new outline or along its antialiased edge.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0,0,b.width,b.height);
			g2.dispose();
		} else {
			/*
			 * Cached exists, but is the wrong size. Re-generate.
			 */
			ImageUtilities.checkinImage(fillCache);
			fillCache = ImageUtilities.checkoutImage(b.width,b.height,BufferedImage.TYPE_INT_ARGB);
		}
		boolean painted = false;
		OptimizedGraphics2D g2 = new OptimizedGraphics2D(fillCache.createGraphics());
		g2.setRenderingHints(ImageUtilities.qualityHints);
		g2.translate(-b.x,-b.y);
		{
			/*
			 * The bounds' top-left corner now maps to 0,0 in the image.
			 */
			g2.setColor(Color.black);
			/*
			 * Black can safely be used here, even if the actual fill paint is
			 * non-opaque, because of SrcIn compositing--see below.
			 */
			g2.fill(shape);
			// From here on, each pixel takes the fill's colour scaled by the alpha already
			// painted. The fill therefore inherits the outline's coverage and edge antialiasing.
			g2.setComposite(AlphaComposite.SrcIn);
			if(fill instanceof CachingTexturePaint) {
				CachingTexturePaint p = (CachingTexturePaint)fill;
				Rectangle2D r = p.getAnchorRect();
				// This allows a tolerance of 0.001. The anchor must start at the origin and reach
				// at least the shape's width and height, so that the texture image can be drawn
				// once at the bounds' corner.
				if(Math.abs(r.getX())<.001 && Math.abs(r.getY())<.001 && r.getX()+r.getWidth()-visualShape.getWidth()>-.001
						&& r.getY()+r.getHeight()-visualShape.getHeight()>-.001) {
					/*
					 * For efficiency, we check if the anchor rect exactly
					 * matches the bounds rect. If so, we can handle things
					 * without touching a paint context. If not, we let it fall
					 * to more costly render logic.
					 */
					g2.drawImage(p.getImage(),b.x,b.y,null);
					painted = true;
				}
			}
			if(!painted) {
				AffineTransform at = AffineTransform.getTranslateInstance(-b.x,-b.y);
				BufferedImage scratch = ImageUtilities.checkoutImage(b.width,b.height,BufferedImage.TYPE_INT_ARGB);
				PaintContext context = fill.createContext(scratch.getColorModel(),b,b,at,g2.getRenderingHints());
				Raster r = context.getRaster(0,0,scratch.getWidth(),scratch.getHeight());
				// A paint context may return a raster of a different size than requested. In that
				// case only the top-left block is copied, one packed ARGB int per pixel. For
				// example, 40x30 bounds need 1200 ints.
				if(r.getWidth()==b.width && r.getHeight()==b.height) {
					scratch.getRaster().setDataElements(0,0,r);
				} else {
					int[] intArray = new int[b.width*b.height];
					r.getDataElements(0,0,b.width,b.height,intArray);
					scratch.getRaster().setDataElements(0,0,b.width,b.height,intArray);
				}
				g2.drawImage(scratch,b.x,b.y,null);
				/*
				 * b.x and b.y are injected into the paint context's transform
				 * above so that the rasterized fill still lines up with the
				 * outline borders.
				 */
				ImageUtilities.checkinImage(scratch);
				context.dispose();
			}
		}
		g2.dispose();
		// Storing the image and a FALSE flag makes the next call take the in-memory path.
		visualShape.setTransientValue(FILL_CACHE_IMAGE,fillCache,true);
		visualShape.setTransientValue(FILL_CACHE_DIRTY,Boolean.FALSE,true);
		return fillCache;
	}

	@Override
	public void cache(VisualShape visualShape) {
		super.cache(visualShape);
		BufferedImage fillCache = (BufferedImage)visualShape.getTransientValue(FILL_CACHE_IMAGE);
		Boolean fillCacheDirty = (Boolean)visualShape.getTransientValue(FILL_CACHE_DIRTY);
		// A dirty image is discarded rather than written out.
		if(Boolean.TRUE.equals(fillCacheDirty)) {
			invalidate(visualShape,null);
			return;
		} else if(fillCache!=null) {
			long id = visualShape.getUniqueID();
			try {
				File cacheFile = FileManager.createTempFile(id,null,"vs","bkg",true);
				// Writing to the temp file records its path under FILL_CACHE_FILE. After the
				// write, the in-memory image is released.
				visualShape.cache(cacheFile,fillCache,null,FILL_CACHE_FILE,true);
			} catch(IOException e) {
				e.printStackTrace();
				// After a failed write, invalidate has already released the image, so the flush
				// below does nothing.
				invalidate(visualShape,null);
			}
			flushCachedImage(visualShape);
		} else {
			// With no image to save, any older file is removed so that a stale fill can't be read
			// back later.
			deleteCachedFile(visualShape);
		}
	}

	@Override
	public void uncache(VisualShape visualShape) {
		super.uncache(visualShape);
		BufferedImage image = (BufferedImage)visualShape.getTransientValue(FILL_CACHE_IMAGE);
		// A file is read only when no image is in memory. A failed read drops both the file and
		// the image.
		if(image==null) {
			try {
				BufferedImage fillCache = visualShape.uncache(null,FILL_CACHE_FILE);
				visualShape.setTransientValue(FILL_CACHE_IMAGE,fillCache,true);
			} catch(IOException e) {
				e.printStackTrace();
				invalidate(visualShape,null);
			}
		}
	}

	@Override
	public void invalidate(VisualShape visualShape,Collection<String> attributes) {
		super.invalidate(visualShape,attributes);
		flushCachedImage(visualShape);
		deleteCachedFile(visualShape);
		// Setting the flag to null makes the next paint treat the cache as clean but absent, so it
		// is rebuilt.
		visualShape.setTransientValue(FILL_CACHE_DIRTY,null,true);
	}

	@Override
	public CachedState isCached(VisualShape visualShape) {
		CachedState state1 = super.isCached(visualShape);
		CachedState state2;
		// Only the in-memory image counts here. A copy that exists only on disk reports
		// NOT_IN_MEMORY.
		BufferedImage fillCache = (BufferedImage)visualShape.getTransientValue(FILL_CACHE_IMAGE);
		if(fillCache==null) {
			state2 = CachedState.NOT_IN_MEMORY;
		} else {
			state2 = CachedState.IN_MEMORY;
		}
		return combine(state1,state2);
	}

	private void deleteCachedFile(VisualShape visualShape) {
		String oldFilePath = (String)visualShape.getTransientValue(FILL_CACHE_FILE);
		if(oldFilePath!=null) {
			File oldFile = new File(oldFilePath);
			// The result of delete is ignored, and the path key is cleared either way.
			oldFile.delete();
		}
		visualShape.setTransientValue(FILL_CACHE_FILE,null,true);
	}

	private void flushCachedImage(VisualShape visualShape) {
		BufferedImage oldImage = (BufferedImage)visualShape.getTransientValue(FILL_CACHE_IMAGE);
		if(oldImage!=null) {
			// The image goes back to the ImageUtilities pool and must not be used after this.
			ImageUtilities.checkinImage(oldImage);
			visualShape.setTransientValue(FILL_CACHE_IMAGE,null,true);
		}
	}
}
