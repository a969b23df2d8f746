/*
 * Holds a single global flag about rasterizing SVG images; the private constructor prevents
 * instances.
 */
package com.t4l.image;

/**
 * Settings for SVG images.
 */
public class SVGImageToolkit {
	/**
	 * Whether SVG images may be turned into pixels (for example when an SVG can not be drawn as
	 * shapes). Programs that can show such images set it at start.
	 */
	public static boolean RASTERIZE_OK = false;

	private SVGImageToolkit() {
	}
}
