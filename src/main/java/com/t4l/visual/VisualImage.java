/*
 * Models a picture member whose image and rectangle both live in the value map, the rectangle
 * being its untransformed geometry. To save memory, the picture can be written once to a temporary
 * PNG whose path is kept as a transient value, and the in-memory image is then dropped.
 * getBufferedImage reads the picture back on demand, and setValue forgets the temp file whenever a
 * new image is set. Saving reloads a cached picture, writes it, and caches it again. Resizing and
 * moving change the rectangle directly rather than the transform, and carry any clip along with
 * it.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.VisualImageRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A picture stretched over a rectangle. While cached, the picture waits in a temp file instead
 * of memory.
 */
public class VisualImage extends VisualMember implements CanTransform {
	private static final long serialVersionUID = 1L;

	/** Whether documents are opened keeping the image selections saved in them (for collaboration). */
	public static boolean OPEN_WITH_IMAGE_SELECTIONS = false;

	protected static final String IMAGE_KEY = "image", BOUNDS_KEY = "bounds", SELECTION_KEY = "selection";
	private static final String CACHE_KEY = "image cache file";

	protected VisualImage() {
	}

	/** The image at its own size, at the origin. */
	public VisualImage(BufferedImage bi) {
		setValue(IMAGE_KEY, bi);
		// The bounds match the pixel size, so one image pixel is one unit in the member's space.
		setValue(BOUNDS_KEY, new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
		setDirty(false);
	}

	/** The picture in an image file, named after the file. */
	public VisualImage(File file, TaskDescription td) throws IOException {
		this(read(file));
		setName(file.getName());
		setDirty(false);
	}

	private static BufferedImage read(File file) throws IOException {
		BufferedImage bi = ImageIO.read(file);
		// ImageIO.read returns null when no reader handles the file; that is turned into an
		// IOException instead of a null image.
		if (bi == null)
			throw new IOException("Unreadable image: " + file);
		return bi;
	}

	public VisualImage(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		readNode(reader, context, td);
		dropSelection();
	}

	public VisualImage(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		readNode(tag, resources, td);
		dropSelection();
	}

	private void dropSelection() {
		// Saved selections are dropped quietly unless the global switch is on, while an
		// ImageSelection keeps its own. The dirty flag is cleared either way.
		if (!OPEN_WITH_IMAGE_SELECTIONS && !(this instanceof ImageSelection))
			setValue(SELECTION_KEY, null, true);
		setDirty(false);
	}

	@Override
	public String getXMLObjectType() {
		return "image";
	}

	@Override
	public String getDefaultRendererName() {
		return VisualImageRenderer.class.getName();
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	/** The picture, read back from its temp file when cached. */
	public BufferedImage getBufferedImage() {
		BufferedImage bi = (BufferedImage) getValue(IMAGE_KEY);
		if (bi == null && getTransientValue(CACHE_KEY) != null) {
			try {
				// Reads the temp file back and puts the image into attributes directly, bypassing
				// setValue, which would otherwise erase the cache path.
				bi = uncache(null, CACHE_KEY);
				attributes.put(IMAGE_KEY, bi);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return bi;
	}

	public boolean isImageCached() {
		return getValue(IMAGE_KEY) == null && getTransientValue(CACHE_KEY) != null;
	}

	/** Moves the picture to a temp file (written once) and out of memory. */
	public void cacheImage() {
		BufferedImage bi = (BufferedImage) getValue(IMAGE_KEY);
		if (bi == null)
			return;
		try {
			// The file is written only the first time. Its path stays until a new image is set, so
			// later calls reuse it.
			if (getTransientValue(CACHE_KEY) == null)
				cache(bi, "img", CACHE_KEY, true);
			// Goes through attributes directly for the same reason as in getBufferedImage:
			// setValue would drop the cache path just recorded.
			attributes.put(IMAGE_KEY, null);
		} catch (IOException e) {
			// On a write failure the image stays in memory.
			e.printStackTrace();
		}
	}

	@Override
	public boolean setValue(String key, Object value, boolean quiet) {
		// Any new image, even null, makes the old temp file stale, so its path is forgotten
		// quietly.
		if (IMAGE_KEY.equals(key))
			setTransientValue(CACHE_KEY, null, true);
		return super.setValue(key, value, quiet);
	}

	@Override
	public void cache() {
		super.cache();
		cacheImage();
	}

	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		boolean cached = isImageCached();
		// Reloading first puts the image among the values the superclass writes. The finally block
		// re-caches the picture only if it was cached before, even when writing fails.
		getBufferedImage();
		try {
			super.outputXML(writer, rm);
		} finally {
			if (cached)
				cacheImage();
		}
	}

	/** Whether this picture was made from clip art. */
	public boolean wasClipart() {
		return Boolean.TRUE.equals(getValue("was clipart"));
	}

	public void setWasClipart(boolean b) {
		setValue("was clipart", b ? Boolean.TRUE : null);
	}

	// ---- geometry ----

	protected Rectangle2D rect() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// Returns a clone, so callers can change it without touching the stored bounds. Missing
		// bounds give an empty rectangle at the origin.
		return r == null ? new Rectangle2D.Float() : (Rectangle2D) r.clone();
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		return rect();
	}

	/** The outline in the parent's space, cut to the clip. */
	@Override
	public Shape getOutline(boolean includeStroke) {
		// The clip is in the member's own space, so it is intersected with the rectangle before
		// the transform is applied.
		Shape clip = getClipping();
		if (clip == null)
			return super.getOutline(includeStroke);
		Area a = new Area(rect());
		a.intersect(new Area(clip));
		return getTransform().createTransformedShape(a);
	}

	@Override
	public void setUntransformedBounds(Rectangle2D r) {
		if (isLocked())
			return;
		Shape clip = getClipping();
		// The clip is mapped from the old rectangle to the new one, so it keeps its place on the
		// picture: if the rectangle doubles in width, so does the clip.
		if (clip != null)
			setClipping(com.xbric.geom.TransformUtils.createAffineTransform(rect(), r).createTransformedShape(clip));
		// getBounds2D gives a new rectangle, so later changes to r do not reach the stored bounds.
		setValue(BOUNDS_KEY, r.getBounds2D());
		invalidate();
	}

	@Override
	public void translateMember(double dx, double dy) {
		// Moves the rectangle rather than the transform. Going through setUntransformedBounds
		// keeps a locked image in place and shifts the clip with the picture.
		Rectangle2D r = rect();
		r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setUntransformedBounds(r);
	}
}
