/*
 * Helpers that save paints and strokes on a document node and rebuild them on demand. The setters
 * write the saved form with setValue. The getters turn it back into a live Paint or Stroke, and
 * rebuilt paints are cached as transient values under key+".paint".
 */
package com.t4l.visual;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Stores paints and strokes as saved values: plain colours and gradients as they are, textures
 * as an image and anchor, other gradients and basic strokes as serializable descriptions.
 */
class SavedStyle {
	/** Stores p under key (with key+" texture" and key+" anchor" for textures). */
	static void setPaint(DocumentNode n, String key, Paint p) {
		Object saved = p;
		BufferedImage texture = null;
		Rectangle2D anchor = null;
		if (p instanceof TexturePaint) {
			texture = ((TexturePaint) p).getImage();
			anchor = ((TexturePaint) p).getAnchorRect();
			saved = "texture";
		} else if (p instanceof MultipleGradientPaint) {
			saved = new Gradient((MultipleGradientPaint) p);
		}
		n.setValue(key + " texture", texture);
		n.setValue(key + " anchor", anchor);
		n.setValue(key, saved);
		// Dropping the cached paint makes the next getPaint rebuild from the new saved value.
		n.setTransientValue(key + ".paint", null);
	}

	static Paint getPaint(DocumentNode n, String key) {
		Object v = n.getValue(key);
		// Plain colours and other paints stored directly come back as they are, without using the
		// cache.
		if (v instanceof Paint)
			return (Paint) v;
		Paint p = (Paint) n.getTransientValue(key + ".paint");
		if (p == null) {
			if (v instanceof Gradient) {
				p = ((Gradient) v).toPaint();
			} else if ("texture".equals(v) && n.getValue(key + " texture") != null) {
				p = new CachingTexturePaint((BufferedImage) n.getValue(key + " texture"),
						(Rectangle2D) n.getValue(key + " anchor"));
			}
			if (p != null)
				n.setTransientValue(key + ".paint", p, true);
		}
		return p;
	}

	static void setStroke(DocumentNode n, String key, Stroke s) {
		// Strokes other than BasicStroke are stored as they are, and getStroke casts them straight
		// back.
		n.setValue(key, s instanceof BasicStroke ? new Line((BasicStroke) s) : s);
	}

	static Stroke getStroke(DocumentNode n, String key) {
		Object v = n.getValue(key);
		return v instanceof Line ? ((Line) v).toStroke() : (Stroke) v;
	}

	/** A BasicStroke's settings. */
	static class Line implements Serializable {
		private static final long serialVersionUID = 1L;
		final float width, miter, phase;
		final int cap, join;
		/**
		 * Null for a solid line; BasicStroke accepts a null dash array when rebuilding.
		 */
		final float[] dash;

		Line(BasicStroke b) {
			width = b.getLineWidth();
			miter = b.getMiterLimit();
			phase = b.getDashPhase();
			cap = b.getEndCap();
			join = b.getLineJoin();
			dash = b.getDashArray();
		}

		BasicStroke toStroke() {
			return new BasicStroke(width, cap, join, miter, dash, phase);
		}
	}

	/** A linear or radial gradient's settings. */
	static class Gradient implements Serializable {
		private static final long serialVersionUID = 1L;
		final boolean radial;
		final float[] fractions;
		final Color[] colors;
		final Point2D p1, p2;
		final float radius;
		final MultipleGradientPaint.CycleMethod cycle;

		Gradient(MultipleGradientPaint p) {
			radial = p instanceof RadialGradientPaint;
			fractions = p.getFractions();
			colors = p.getColors();
			cycle = p.getCycleMethod();
			// For a radial gradient p1 is the center, p2 the focus and radius is used; for a
			// linear one p1 and p2 are the start and end points and radius stays 0.
			if (radial) {
				RadialGradientPaint r = (RadialGradientPaint) p;
				p1 = r.getCenterPoint();
				p2 = r.getFocusPoint();
				radius = r.getRadius();
			} else {
				p1 = ((LinearGradientPaint) p).getStartPoint();
				p2 = ((LinearGradientPaint) p).getEndPoint();
				radius = 0;
			}
		}

		Paint toPaint() {
			return radial ? new RadialGradientPaint(p1, radius, p2, fractions, colors, cycle)
					: new LinearGradientPaint(p1, p2, fractions, colors, cycle);
		}
	}
}
