/*
 * A look is made of six parts held in fields. apply runs them in a fixed order on a LookRendering,
 * and each part reads the rendering's current image and then changes it in place or replaces it,
 * so later parts see earlier results. Effect may enlarge the image and shift the corners, so the
 * transform, which runs last, sees the larger image. clone copies every part and assign takes a
 * clone of the other look, so two looks never share parts.
 */
package com.t4l.raster.looks;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * How a member is dressed when painted: an image filter, a mask, a soft edge, a border, an
 * effect (shadow, reflection or glow) and a perspective transform, applied in that order to an
 * image of the member. A look with no part in use is the default look.
 */
public class Look implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private ImageFilter filter = new ImageFilter();
	private Mask mask = new Mask();
	private Edge edge = new Edge();
	private Border border = new Border();
	private Effect effect = new Effect();
	private LookTransform transform = new LookTransform();

	public ImageFilter getImageFilter() {
		return filter;
	}

	public Mask getMask() {
		return mask;
	}

	public Edge getEdge() {
		return edge;
	}

	public Border getBorder() {
		return border;
	}

	public Effect getEffect() {
		return effect;
	}

	public LookTransform getTransform() {
		return transform;
	}

	public boolean isDefault() {
		// Effect counts through isUsed, which is its active flag, and the transform through
		// hasCorners.
		return !filter.isUsed() && !mask.isUsed() && !edge.isUsed() && !border.isUsed() && !effect.isUsed()
				&& !transform.hasCorners();
	}

	/** Whether the two looks dress a member the same way. */
	public boolean isEquivalentTo(Look l) {
		// Parts are compared field by field with their own kind, so the casts inside each same
		// hold.
		return l != null && filter.same(l.filter) && mask.same(l.mask) && edge.same(l.edge) && border.same(l.border)
				&& effect.same(l.effect) && transform.isEquivalentTo(l.transform);
	}

	/** Takes the settings of l. */
	public void assign(Look l) {
		// Cloning first means later edits to l never reach this look, and assigning a look to
		// itself also works.
		Look c = l.clone();
		filter = c.filter;
		mask = c.mask;
		edge = c.edge;
		border = c.border;
		effect = c.effect;
		transform = c.transform;
	}

	/** Dresses the rendering's image in this look. */
	public void apply(LookRendering r) {
		filter.apply(r);
		mask.apply(r);
		edge.apply(r);
		border.apply(r);
		// true keeps the member drawn over its own effect.
		effect.apply(r, true);
		transform.apply(r);
	}

	@Override
	public Look clone() {
		try {
			Look l = (Look) super.clone();
			l.filter = (ImageFilter) filter.clone();
			l.mask = (Mask) mask.clone();
			l.edge = (Edge) edge.clone();
			l.border = (Border) border.clone();
			l.effect = (Effect) effect.clone();
			l.transform = transform.clone();
			return l;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** One part of a look. */
	public static abstract class Part implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		public abstract boolean isUsed();

		/**
		 * Callers always pass a part of the same class; subclasses cast without checking.
		 */
		abstract boolean same(Part p);

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}

		/** The member's area inside the image. */
		static Rectangle2D area(LookRendering r) {
			return r.getCornerBounds();
		}

		/** The rendering's image if this part is used and there is one, else null. */
		BufferedImage image(LookRendering r) {
			// Every apply method starts here, so an unused part returns before touching the
			// rendering.
			return isUsed() ? r.getImage(false) : null;
		}
	}

	/** A part chosen by a type number; type 0 leaves it unused. */
	public static abstract class TypedPart extends Part {
		private static final long serialVersionUID = 1L;
		int type;

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public boolean isUsed() {
			// For the filter and the mask, type 0 is NONE. Effect's type 0 is SHADOW, so Effect
			// overrides this method.
			return type != 0;
		}

		boolean same(Part p) {
			return ((TypedPart) p).type == type;
		}
	}

	/** A part used when its width in pixels is above 0. */
	public static abstract class WidthPart extends Part {
		private static final long serialVersionUID = 1L;
		float width;

		public float getWidth() {
			return width;
		}

		public void setWidth(float width) {
			// Negative widths clamp to 0, which turns the part off.
			this.width = Math.max(0, width);
		}

		public boolean isUsed() {
			return width > 0;
		}

		boolean same(Part p) {
			return ((WidthPart) p).width == width;
		}
	}

	/** Recolours the image: none, grayscale, sepia or inverted. */
	public static class ImageFilter extends TypedPart {
		private static final long serialVersionUID = 1L;
		public static final int NONE = 0, GRAYSCALE = 1, SEPIA = 2, INVERT = 3;

		void apply(LookRendering r) {
			BufferedImage bi = image(r);
			if (bi == null)
				return;
			for (int y = 0; y < bi.getHeight(); y++) {
				for (int x = 0; x < bi.getWidth(); x++) {
					int argb = bi.getRGB(x, y);
					int a = argb >>> 24, red = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
					// Weighted luma with 30/59/11 per cent weights; pure red (255, 0, 0) gives 76.
					int gray = (red * 30 + g * 59 + b * 11) / 100;
					if (type == GRAYSCALE) {
						red = g = b = gray;
					} else if (type == SEPIA) {
						// Gray 100 becomes (140, 120, 80); the min and max keep each channel
						// within 0–255.
						red = Math.min(255, gray + 40);
						g = Math.min(255, gray + 20);
						b = Math.max(0, gray - 20);
					} else {
						// Every other used type inverts the colour channels.
						red = 255 - red;
						g = 255 - g;
						b = 255 - b;
					}
					// Alpha is written back unchanged.
					bi.setRGB(x, y, (a << 24) | (red << 16) | (g << 8) | b);
				}
			}
		}
	}

	/** Cuts the member to an oval or a rounded rectangle. */
	public static class Mask extends TypedPart {
		private static final long serialVersionUID = 1L;
		public static final int NONE = 0, OVAL = 1, ROUNDED = 2;

		void apply(LookRendering r) {
			BufferedImage bi = image(r);
			if (bi == null)
				return;
			Rectangle2D a = area(r);
			// Any type other than OVAL gets a rounded rectangle whose corner arcs are a quarter of
			// the shorter side, so a 200×100 area gets arcs of 25.
			Shape keep = type == OVAL ? new Ellipse2D.Double(a.getX(), a.getY(), a.getWidth(), a.getHeight())
					: new RoundRectangle2D.Double(a.getX(), a.getY(), a.getWidth(), a.getHeight(),
							Math.min(a.getWidth(), a.getHeight()) / 4, Math.min(a.getWidth(), a.getHeight()) / 4);
			BufferedImage maskImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = maskImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.black);
			g.fill(keep);
			// SrcIn keeps the image only where the black shape was painted, scaled by its
			// antialiased alpha, so everything outside the shape becomes transparent.
			g.setComposite(AlphaComposite.SrcIn);
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			r.setImage(maskImage, true);
		}
	}

	/** Fades the member out towards its edges over a width in pixels. */
	public static class Edge extends WidthPart {
		private static final long serialVersionUID = 1L;

		void apply(LookRendering r) {
			BufferedImage bi = image(r);
			if (bi == null)
				return;
			Rectangle2D a = area(r);
			for (int y = 0; y < bi.getHeight(); y++) {
				for (int x = 0; x < bi.getWidth(); x++) {
					// d is the distance from the pixel centre to the nearest side of the member's
					// area, and it is negative outside the area.
					double d = Math.min(Math.min(x + 0.5 - a.getMinX(), a.getMaxX() - x - 0.5),
							Math.min(y + 0.5 - a.getMinY(), a.getMaxY() - y - 0.5));
					if (d < width) {
						int argb = bi.getRGB(x, y);
						// Alpha falls off linearly toward the edge. With a width of 10, a pixel
						// 2.5 inside keeps 25% of its alpha, and pixels outside the area (d < 0)
						// become transparent.
						int alpha = (int) ((argb >>> 24) * Math.max(0, d) / width);
						bi.setRGB(x, y, (alpha << 24) | (argb & 0xffffff));
					}
				}
			}
		}
	}

	/** A line of a colour and width around the member. */
	public static class Border extends WidthPart {
		private static final long serialVersionUID = 1L;
		private Color color = Color.black;

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		boolean same(Part p) {
			// Width and colour must both match.
			return super.same(p) && ((Border) p).color.equals(color);
		}

		void apply(LookRendering r) {
			BufferedImage bi = image(r);
			if (bi == null)
				return;
			Rectangle2D a = area(r);
			Graphics2D g = bi.createGraphics();
			g.setColor(color);
			g.setStroke(new BasicStroke(width));
			// The stroke is centred on its path, so insetting by half the width keeps the whole
			// line inside the area. For example, width 4 on a 100×50 area draws a 96×46 rectangle
			// starting at (2, 2).
			g.draw(new Rectangle2D.Double(a.getX() + width / 2, a.getY() + width / 2, a.getWidth() - width,
					a.getHeight() - width));
			g.dispose();
		}
	}

	/** A shadow, reflection or glow around the member. */
	public static class Effect extends TypedPart {
		private static final long serialVersionUID = 1L;
		/**
		 * SHADOW is 0, so the type cannot mark the effect unused; the active flag does that.
		 */
		public static final int SHADOW = 0, REFLECTION = 1, GLOW = 2;
		private boolean active;
		private float offset = 6, opacity = 0.5f;

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean b) {
			active = b;
		}

		public float getOffset() {
			return offset;
		}

		public void setOffset(float offset) {
			this.offset = offset;
		}

		public float getOpacity() {
			return opacity;
		}

		public void setOpacity(float opacity) {
			this.opacity = opacity;
		}

		public boolean isUsed() {
			return active;
		}

		/** Whether the settings are the plain shadow a new effect has. */
		public boolean isDefault() {
			return type == SHADOW && offset == 6 && opacity == 0.5f;
		}

		public boolean isShadow() {
			return type == SHADOW;
		}

		public boolean isReflection() {
			return type == REFLECTION;
		}

		boolean same(Part p) {
			Effect e = (Effect) p;
			// Inactive effects match whatever their other settings are.
			return e.active == active && (!active || e.type == type && e.offset == offset && e.opacity == opacity);
		}

		/**
		 * Adds the effect behind (or, for a reflection, below) the member; the image grows to hold
		 * it. With includeMember false only the effect is left in the image.
		 */
		public void apply(LookRendering r, boolean includeMember) {
			BufferedImage bi = image(r);
			if (bi == null)
				return;
			// m is the margin added for the effect: the offset's size rounded up, plus 2. An
			// offset of 6 gives 8.
			int m = (int) Math.ceil(Math.abs(offset)) + 2;
			// Only a glow spreads on every side, so only a glow moves the member right and down by
			// m; a shadow grows the image only to the right and bottom.
			int left = type == GLOW ? m : 0, top = left;
			// For a 100×80 image with offset 6, a shadow gives 108×88, a glow 116×96 and a
			// reflection 100×160.
			int w = bi.getWidth() + (type == REFLECTION ? 0 : m + left);
			int h = type == REFLECTION ? bi.getHeight() * 2 : bi.getHeight() + m + top;
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			if (type == REFLECTION) {
				Rectangle2D a = area(r);
				int base = (int) Math.ceil(a.getMaxY());
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				// The image is drawn flipped vertically about the member's bottom edge, because
				// destination y runs from 2*base down to 2*base − height. With a height of 80 and
				// a base of 80, the mirror covers rows 80 to 160, directly below the member.
				g.drawImage(bi, 0, 2 * base, bi.getWidth(), 2 * base - bi.getHeight(), 0, 0, bi.getWidth(), bi.getHeight(), null);
			} else {
				BufferedImage shade = silhouette(bi, type == GLOW ? new Color(255, 255, 160) : Color.black);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				if (type == GLOW) {
					// The silhouette is stamped on a grid of offsets from −m/2 to m/2 in steps of
					// m/4 (at least 1). For m = 8 that is −4, −2, 0, 2, 4 on each axis, 25 stamps
					// that build up a halo.
					for (int d = -m / 2; d <= m / 2; d += Math.max(1, m / 4))
						for (int e = -m / 2; e <= m / 2; e += Math.max(1, m / 4))
							g.drawImage(shade, left + d, top + e, null);
				} else {
					// A shadow is drawn once, shifted by the offset rounded to whole pixels.
					g.drawImage(shade, Math.round(offset), Math.round(offset), null);
				}
			}
			if (includeMember) {
				g.setComposite(AlphaComposite.SrcOver);
				g.drawImage(bi, left, top, null);
			}
			g.dispose();
			Rectangle2D b = r.getImageBounds();
			// The image bounds move up and left by left and top and take the new size. The corners
			// shift by the same amounts, so area(r) still marks the member inside the larger
			// image.
			r.setImageBounds(new Rectangle2D.Double(b.getX() - left, b.getY() - top, w, h));
			r.translateCorners(left, top);
			r.setImage(out, true);
		}

		private static BufferedImage silhouette(BufferedImage bi, Color c) {
			BufferedImage s = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			// Each pixel keeps its alpha and takes colour c, which gives a flat shape of the
			// member.
			int rgb = c.getRGB() & 0xffffff;
			for (int y = 0; y < bi.getHeight(); y++)
				for (int x = 0; x < bi.getWidth(); x++)
					s.setRGB(x, y, (bi.getRGB(x, y) & 0xff000000) | rgb);
			return s;
		}
	}
}
