/* Small replacement for outside code (com.bric image utilities): proportional size fitting. */
package com.bric.image.pixel;

import java.awt.Dimension;

/** Image scaling helpers. */
public class Scaling {
	/** Scales size up or down, keeping its aspect ratio, to the largest size that fits in max. */
	public static Dimension scaleDimensionsProportionally(Dimension size, Dimension max) {
		double k = Math.min((double) max.width / size.width, (double) max.height / size.height);
		return new Dimension(Math.max(1, (int) Math.round(size.width * k)), Math.max(1, (int) Math.round(size.height * k)));
	}
}
