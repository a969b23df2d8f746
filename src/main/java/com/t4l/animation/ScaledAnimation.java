/*
 * Wraps a source animation to report a new width and height, and passes name, frame count, frame
 * timing and length through unchanged. Painting scales the source with an affine transform. When
 * the aspect ratio is kept, it uses the smaller of the two scale factors and centers the result.
 */
package com.t4l.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Shows another animation at a different size.
 */
public class ScaledAnimation extends AbstractAnimation {
	protected final Animation source;
	protected final boolean keepAspectRatio;
	protected final int width, height;
	protected final boolean bicubic;

	/**
	 * @param keepAspectRatio when true the frames keep their proportions and are centered, with
	 *            black bars filling the rest.
	 * @param bicubic when true frames are scaled with bicubic instead of bilinear interpolation.
	 */
	public ScaledAnimation(Animation source, boolean keepAspectRatio, int width, int height, boolean bicubic) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("size " + width + "x" + height);
		this.source = source;
		this.keepAspectRatio = keepAspectRatio;
		this.width = width;
		this.height = height;
		this.bicubic = bicubic;
	}

	public String getName() {
		return source.getName();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return source.getFrameCount();
	}

	public int getFrameLength(int frameIndex, int timeScale) {
		return source.getFrameLength(frameIndex, timeScale);
	}

	@Override
	public double getLength() {
		return source.getLength();
	}

	public void paint(Graphics2D g, int frameIndex) {
		// For example, a 200x100 source drawn into 100x100 gives sx 0.5 and sy 1.0. Keeping the
		// aspect ratio uses 0.5 for both, so the frame is 100x50 with dx 0 and dy (100 - 50) / 2 =
		// 25.
		double sx = ((double) width) / source.getWidth();
		double sy = ((double) height) / source.getHeight();
		double dx = 0, dy = 0;
		if (keepAspectRatio) {
			sx = sy = Math.min(sx, sy);
			dx = (width - sx * source.getWidth()) / 2;
			dy = (height - sy * source.getHeight()) / 2;
			// Black is filled only when bars are left over, so an exact fit paints no background.
			if (dx > 0 || dy > 0) {
				g.setColor(Color.black);
				g.fillRect(0, 0, width, height);
			}
		}
		// Drawn on a copy so the hints, transform and clip stay off the caller's Graphics2D; the
		// copy is disposed after painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, bicubic ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Translate first, then scale, so the offset is in output pixels while the source draws in
		// its own coordinates.
		AffineTransform tx = AffineTransform.getTranslateInstance(dx, dy);
		tx.scale(sx, sy);
		g2.transform(tx);
		// The clip is in source coordinates and keeps the source's drawing out of the bars.
		g2.clipRect(0, 0, source.getWidth(), source.getHeight());
		source.paint(g2, frameIndex);
		g2.dispose();
	}
}
