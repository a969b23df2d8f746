/*
 * Holds one member's rendered image with two frames of reference: imageBounds places the image on
 * the canvas, and the four corners place the member inside the image, in image pixels. A look's
 * parts read and replace the image in turn; LookTransform.apply, for example, swaps in a warped
 * image and resets both the bounds and the corners. A pooled image goes back to ImageUtilities
 * only through setImage with release, or through flush, and any image set afterwards counts as
 * unpooled. The properties map carries notes the parts leave for whoever paints the result.
 */
package com.t4l.raster.looks;

import com.t4l.image.ImageUtilities;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An image of a member being given its look: the image, where it lies on the canvas
 * (image bounds), where the member lies inside the image (its four corners, in image pixels) and
 * notes the look parts leave for the painter.
 */
public class LookRendering {
	private BufferedImage image;
	private boolean pooled;
	/**
	 * Stays empty when the constructor gets a null image, so getImage(true) then makes a 1 by 1
	 * image.
	 */
	private Rectangle2D imageBounds = new Rectangle2D.Double();
	private Point2D topLeft = new Point2D.Double(), topRight = new Point2D.Double(),
			bottomLeft = new Point2D.Double(), bottomRight = new Point2D.Double();
	/**
	 * A LinkedHashMap keeps notes in the order they were first set; getProperties hands out this
	 * live map, not a copy.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/** pooled: the image was checked out of ImageUtilities and goes back there when released. */
	public LookRendering(BufferedImage image, boolean pooled) {
		this.image = image;
		this.pooled = pooled;
		// With a null image the corners stay at the origin and the bounds stay empty until they
		// are set.
		if (image != null) {
			setCorners(0, 0, image.getWidth(), image.getHeight());
			imageBounds.setRect(0, 0, image.getWidth(), image.getHeight());
		}
	}

	/** The current image; with createIfMissing an empty image of the bounds' size is made when there is none. */
	public BufferedImage getImage(boolean createIfMissing) {
		if (image == null && createIfMissing) {
			// Sizes are rounded up, so bounds of 10.2 by 5 give an 11 by 5 image, and a zero size
			// becomes 1. The new image is unpooled, so it is never checked in.
			image = new BufferedImage(Math.max(1, (int) Math.ceil(imageBounds.getWidth())),
					Math.max(1, (int) Math.ceil(imageBounds.getHeight())), BufferedImage.TYPE_INT_ARGB);
			pooled = false;
		}
		return image;
	}

	/** Replaces the image; with release the old one is given back (when pooled). */
	public void setImage(BufferedImage bi, boolean release) {
		if (release && image != null && image != bi && pooled)
			ImageUtilities.checkinImage(image);
		// Any different image, even a pooled one, counts as owned here from now on; passing the
		// same image keeps the pooled flag.
		if (image != bi)
			pooled = false;
		image = bi;
	}

	/** Gives back the image and forgets it. */
	public void flush() {
		setImage(null, true);
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public void set(String key, Object value) {
		properties.put(key, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Rectangle2D getImageBounds() {
		return (Rectangle2D) imageBounds.clone();
	}

	public void setImageBounds(Rectangle2D r) {
		imageBounds = (Rectangle2D) r.clone();
	}

	public void setCorners(Rectangle2D r) {
		setCorners(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public void setCorners(double x, double y, double w, double h) {
		topLeft = new Point2D.Double(x, y);
		topRight = new Point2D.Double(x + w, y);
		bottomLeft = new Point2D.Double(x, y + h);
		bottomRight = new Point2D.Double(x + w, y + h);
	}

	/** Moves the corners by (dx,dy), as when the image grows on its top or left side. */
	public void translateCorners(double dx, double dy) {
		// Moves the stored points in place; they are private, since every setter and getter copies
		// them.
		for (Point2D p : new Point2D[] { topLeft, topRight, bottomLeft, bottomRight })
			p.setLocation(p.getX() + dx, p.getY() + dy);
	}

	/** The bounds of the four corners. */
	public Rectangle2D getCornerBounds() {
		// Starting with a zero-size box at topLeft and adding the other three gives the smallest
		// box around a quad that need not be a rectangle; corners (0,0), (10,2), (1,8) and (12,9)
		// give x 0 to 12 and y 0 to 9.
		Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
		r.add(topRight);
		r.add(bottomLeft);
		r.add(bottomRight);
		return r;
	}

	public Point2D getTopLeft() {
		return (Point2D) topLeft.clone();
	}

	public Point2D getTopRight() {
		return (Point2D) topRight.clone();
	}

	public Point2D getBottomLeft() {
		return (Point2D) bottomLeft.clone();
	}

	public Point2D getBottomRight() {
		return (Point2D) bottomRight.clone();
	}

	public void setTopLeft(Point2D p) {
		topLeft = (Point2D) p.clone();
	}

	public void setTopRight(Point2D p) {
		topRight = (Point2D) p.clone();
	}

	public void setBottomLeft(Point2D p) {
		bottomLeft = (Point2D) p.clone();
	}

	public void setBottomRight(Point2D p) {
		bottomRight = (Point2D) p.clone();
	}
}
