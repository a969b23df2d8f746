/*
 * Draws a VisualImage's buffered image into its bounds, with snapshot caching enabled at
 * construction.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

public class VisualImageRenderer extends VisualMemberRenderer<VisualImage> {
	
	public VisualImageRenderer() {
		setSnapshotCachingEnabled(null, true);
	}
	
	public void paintMember(Graphics2D g2, VisualImage image, Map<RenderOption,Object> options) {
		boolean wasOriginalCached = image.isImageCached();
		BufferedImage b = image.getBufferedImage();
		Rectangle2D r = image.getBounds(false, false);
		VisualComponent.drawImage(g2, b, r, null);
		// The image is cached again only if it was cached before the call.
		if (wasOriginalCached == true)
			image.cacheImage();
	}
}
