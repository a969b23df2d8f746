/*
 * Offers two services that share static state. For reading, initialize asks ImageIO for the
 * readable suffixes and builds a filter, the getters initialize lazily, and createBufferedImage
 * reads a URL and shrinks the image to maximumSize. For pooling, checkoutImage hands out a pooled
 * image of the exact size and type or makes a new one, and checkinImage stores it back under a
 * soft reference so the garbage collector may still reclaim idle images. All pool access holds the
 * pool map's lock.
 */
package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import com.t4l.io.SuffixFileFilter;

/**
 * Reading images, and a pool of scratch images that renderers check out and back in.
 */
public class ImageUtilities {
	/** Images read are scaled down to fit this size; null means no limit. */
	public static Dimension maximumSize = null;

	/** Rendering hints for best quality. */
	public static final RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	static {
		// Adds hints for quality rendering, bicubic interpolation, quality colour and pure
		// strokes. The map is public and mutable, so a change by any caller reaches all users.
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	private static final int PREVIEW_SIZE = 128;
	/**
	 * At most this many images are kept for each size-and-type key; extra check-ins are dropped.
	 */
	private static final int POOL_LIMIT = 8;
	/**
	 * Keys are width, height and image type joined by "x".
	 */
	private static final Map<String, List<SoftReference<BufferedImage>>> pool = new HashMap<String, List<SoftReference<BufferedImage>>>();
	private static String[] readableTypes;
	private static SuffixFileFilter filter;

	private ImageUtilities() {
	}

	/** Learns which image types can be read; scanPlugins first looks for ImageIO plug-ins on the class path. */
	public static synchronized void initialize(boolean scanPlugins) {
		if (scanPlugins) ImageIO.scanForPlugins();
		TreeSet<String> set = new TreeSet<String>();
		for (String s : ImageIO.getReaderFileSuffixes()) {
			// Skips empty suffixes. The TreeSet keeps the suffixes sorted and drops duplicates
			// such as JPG and jpg once they are lower-cased.
			if (s.length() > 0) set.add(s.toLowerCase());
		}
		readableTypes = set.toArray(new String[set.size()]);
		filter = new SuffixFileFilter(readableTypes);
	}

	/** The suffixes of readable image files, lower case. */
	public static synchronized String[] getReadableFileTypes() {
		if (readableTypes == null) initialize(false);
		// A copy is returned so callers cannot alter the shared array.
		return readableTypes.clone();
	}

	public static synchronized SuffixFileFilter getFilenameFilter() {
		if (filter == null) initialize(false);
		return filter;
	}

	public static boolean supportsReadingFileType(String suffix) {
		// A null suffix is rejected before the filter is built.
		return suffix != null && getFilenameFilter().acceptsExtension(suffix);
	}

	/**
	 * Reads an image, scaled down to fit maximumSize. A null URL gives null; an unreadable one
	 * throws.
	 */
	public static BufferedImage createBufferedImage(URL url) {
		if (url == null) return null;
		BufferedImage bi;
		try {
			bi = ImageIO.read(url);
		} catch (IOException e) {
			throw new RuntimeException("could not read " + url, e);
		}
		// ImageIO.read gives null rather than an exception when no installed reader knows the
		// format.
		if (bi == null) throw new RuntimeException("unsupported image: " + url);
		return maximumSize == null ? bi : scaleToFit(bi, maximumSize.width, maximumSize.height);
	}

	/** The image at a URL, scaled to fit a small preview square. */
	public static BufferedImage getPreviewImage(URL url) {
		BufferedImage bi = createBufferedImage(url);
		// The preview is fitted to a 128-pixel square whether or not maximumSize is set.
		return bi == null ? null : scaleToFit(bi, PREVIEW_SIZE, PREVIEW_SIZE);
	}

	private static BufferedImage scaleToFit(BufferedImage bi, int maxWidth, int maxHeight) {
		double scale = Math.min((double) maxWidth / bi.getWidth(), (double) maxHeight / bi.getHeight());
		// Never enlarges: a scale of 1 or more returns the original image itself.
		if (scale >= 1) return bi;
		// Example: fitting 1000x500 into 128x128 gives scale min(0.128, 0.256) = 0.128 and a
		// 128x64 result. Math.max keeps a very thin side at 1 px, such as a 2 px side that scales
		// to 0.256.
		int w = Math.max(1, (int) Math.round(bi.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(bi.getHeight() * scale));
		// The result is always ARGB, whatever the source type.
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(bi, 0, 0, w, h, null);
		g.dispose();
		return out;
	}

	/** An ARGB scratch image; its old pixels are not cleared. */
	public static BufferedImage checkoutImage(int width, int height) {
		// Without clearing, the caller must overwrite every pixel it relies on.
		return checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, false);
	}

	public static BufferedImage checkoutImage(int width, int height, int type) {
		return checkoutImage(width, height, type, false);
	}

	/**
	 * A scratch image from the pool, or a new one. When clear is true, a reused image is made fully
	 * transparent (black for opaque types) first.
	 */
	public static BufferedImage checkoutImage(int width, int height, int type, boolean clear) {
		// Sizes below 1 are raised to 1, and the same clamped size is used for the pool key and
		// for a new image.
		width = Math.max(1, width);
		height = Math.max(1, height);
		BufferedImage bi = null;
		synchronized (pool) {
			String key = width + "x" + height + "x" + type;
			List<SoftReference<BufferedImage>> list = pool.get(key);
			while (bi == null && list != null && !list.isEmpty()) {
				// Takes the most recently checked-in image first. A reference the garbage
				// collector has cleared gives null and is discarded, and the loop goes on.
				bi = list.remove(list.size() - 1).get();
			}
			// Empty lists are removed so the map does not keep a key for every size ever used.
			if (list != null && list.isEmpty()) pool.remove(key);
		}
		// Allocation happens outside the lock. A new image is already all zero, so it needs no
		// clearing.
		if (bi == null) return new BufferedImage(width, height, type);
		if (clear) {
			Graphics2D g = bi.createGraphics();
			// The Clear composite sets every pixel to zero: transparent for types with alpha,
			// black for opaque ones.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
		return bi;
	}

	/** Returns a scratch image to the pool; it must not be used afterwards. */
	public static void checkinImage(BufferedImage bi) {
		if (bi == null) return;
		// The key is built the same way as in checkoutImage, so the image returns to the list it
		// can be checked out from.
		String key = bi.getWidth() + "x" + bi.getHeight() + "x" + bi.getType();
		synchronized (pool) {
			List<SoftReference<BufferedImage>> list = pool.get(key);
			if (list == null) pool.put(key, list = new ArrayList<SoftReference<BufferedImage>>());
			for (SoftReference<BufferedImage> r : list) {
				// An image already in the list is not added twice, so it cannot be handed to two
				// callers at once.
				if (r.get() == bi) return;
			}
			if (list.size() < POOL_LIMIT) list.add(new SoftReference<BufferedImage>(bi));
		}
	}
}
