/*
 * Stores up to four target points and, in apply, warps a LookRendering's image so its whole
 * rectangle lands on that quad. It works backwards: for each output pixel, a JAI
 * PerspectiveTransform says where that pixel came from in the source, and the nearest source pixel
 * is copied, so uncovered pixels stay transparent. The output covers only the quad's bounding box,
 * so the rendering's bounds and corners are rewritten relative to the box's floored origin. Points
 * are copied on the way in and on the way out, so callers never share them.
 */
package com.t4l.raster.looks;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.media.jai.PerspectiveTransform;

/**
 * The perspective part of a look: when it has corners, the member's image is warped so that its
 * bounds' corners land on these four points (canvas coordinates).
 */
public class LookTransform implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private Point2D topLeft, topRight, bottomLeft, bottomRight;

	public boolean hasCorners() {
		// Only topLeft is tested, so setCorners with a null first point turns the warp off.
		return topLeft != null;
	}

	public void setCorners(Point2D tl, Point2D tr, Point2D bl, Point2D br) {
		topLeft = tl == null ? null : new Point2D.Double(tl.getX(), tl.getY());
		topRight = tr == null ? null : new Point2D.Double(tr.getX(), tr.getY());
		bottomLeft = bl == null ? null : new Point2D.Double(bl.getX(), bl.getY());
		bottomRight = br == null ? null : new Point2D.Double(br.getX(), br.getY());
	}

	public Point2D getTopLeft() {
		return copy(topLeft);
	}

	public Point2D getTopRight() {
		return copy(topRight);
	}

	public Point2D getBottomLeft() {
		return copy(bottomLeft);
	}

	public Point2D getBottomRight() {
		return copy(bottomRight);
	}

	private static Point2D copy(Point2D p) {
		return p == null ? null : new Point2D.Double(p.getX(), p.getY());
	}

	/** Warps the rendering so the image's bounds map onto the corners; the image is replaced. */
	public void apply(LookRendering r) {
		BufferedImage src = r.getImage(false);
		// With no corners or no image, the rendering is left as it is.
		if (!hasCorners() || src == null)
			return;
		Rectangle2D dest = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
		dest.add(topRight);
		dest.add(bottomLeft);
		dest.add(bottomRight);
		int w = Math.max(1, (int) Math.ceil(dest.getWidth())), h = Math.max(1, (int) Math.ceil(dest.getHeight()));
		// The origin is floored so output pixels line up with whole canvas pixels; a box from x
		// 3.7 to 13.2 gives ox 3 and w = ceil(9.5) = 10.
		double ox = Math.floor(dest.getX()), oy = Math.floor(dest.getY());
		// Maps the target corners, shifted into output pixels, onto the source image's corners, so
		// it takes output positions back into the source.
		PerspectiveTransform back = PerspectiveTransform.getQuadToQuad(topLeft.getX() - ox, topLeft.getY() - oy,
				topRight.getX() - ox, topRight.getY() - oy, bottomLeft.getX() - ox, bottomLeft.getY() - oy,
				bottomRight.getX() - ox, bottomRight.getY() - oy, 0, 0, src.getWidth(), 0, 0, src.getHeight(),
				src.getWidth(), src.getHeight());
		if (back == null)
			return;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Point2D p = new Point2D.Double();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Sampling at the pixel centre and flooring picks the nearest source pixel; points
				// that fall outside the source leave the output pixel at transparent zero.
				back.transform(new Point2D.Double(x + 0.5, y + 0.5), p);
				int u = (int) Math.floor(p.getX()), v = (int) Math.floor(p.getY());
				if (u >= 0 && v >= 0 && u < src.getWidth() && v < src.getHeight())
					out.setRGB(x, y, src.getRGB(u, v));
			}
		}
		// With release true, a pooled source goes back to ImageUtilities; the new image is
		// unpooled.
		r.setImage(out, true);
		r.setImageBounds(new Rectangle2D.Double(ox, oy, w, h));
		r.setTopLeft(new Point2D.Double(topLeft.getX() - ox, topLeft.getY() - oy));
		r.setTopRight(new Point2D.Double(topRight.getX() - ox, topRight.getY() - oy));
		r.setBottomLeft(new Point2D.Double(bottomLeft.getX() - ox, bottomLeft.getY() - oy));
		r.setBottomRight(new Point2D.Double(bottomRight.getX() - ox, bottomRight.getY() - oy));
	}

	boolean isEquivalentTo(LookTransform t) {
		// Objects.equals compares Point2D coordinates, and two transforms without corners count as
		// equivalent.
		return java.util.Objects.equals(topLeft, t.topLeft) && java.util.Objects.equals(topRight, t.topRight)
				&& java.util.Objects.equals(bottomLeft, t.bottomLeft) && java.util.Objects.equals(bottomRight, t.bottomRight);
	}

	@Override
	public LookTransform clone() {
		LookTransform t = new LookTransform();
		t.setCorners(topLeft, topRight, bottomLeft, bottomRight);
		return t;
	}
}
