/*
 * Presents the transitions in the media library: Folder lists one TransitionObject per transition
 * from TransitionManager, and each TransitionObject yields its Transition when picked and draws a
 * thumbnail of it. The thumbnail paints the transition half way between images made from the
 * neighbouring frames of the canvas set through setTransitionCanvas, or between plain orange and
 * blue when there is none.
 */
package com.t4l.transition;

import com.t4l.Cancellable;
import com.t4l.swing.library.ResourceObject;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FilenameFilter;

/** The transitions as entries of the media library. */
public abstract class TransitionLibraryObject extends ResourceObject {
	protected TransitionLibraryObject(ResourceObject parent) {
		super(parent);
	}

	/** The folder listing every transition. */
	public static class Folder extends TransitionLibraryObject {
		public Folder() {
			super(null);
		}

		@Override
		public String getName() {
			return "Transitions";
		}

		@Override
		public boolean isFolder() {
			return true;
		}

		@Override
		public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
			// New objects are made on every call, so a canvas set on an earlier listing's objects
			// does not carry over.
			Transition[] t = TransitionManager.getTransitions();
			ResourceObject[] r = new ResourceObject[t.length];
			for (int a = 0; a < t.length; a++)
				r[a] = new TransitionObject(this, t[a]);
			return r;
		}
	}

	/** One transition; its thumbnail shows it half way, between the frames of a given canvas. */
	public static class TransitionObject extends TransitionLibraryObject {
		private final Transition transition;
		private TransitionCanvas canvas;

		public TransitionObject(ResourceObject parent, Transition t) {
			super(parent);
			transition = t;
		}

		@Override
		public String getName() {
			return transition.getName();
		}

		@Override
		public Object getObject() {
			return transition;
		}

		/** The canvas whose neighbouring frames the thumbnail shows. */
		public void setTransitionCanvas(TransitionCanvas c) {
			canvas = c;
		}

		@Override
		public BufferedImage getThumbnail(int size) {
			// Frames are four by three: size 80 gives an 80 by 60 thumbnail, with integer division
			// rounding the height down.
			int w = size, h = size * 3 / 4;
			// A canvas without a neighbour on a side also gets the plain colour for that side.
			BufferedImage a = frame(canvas == null ? null : canvas.getNeighbor(false), w, h, Color.orange);
			BufferedImage b = frame(canvas == null ? null : canvas.getNeighbor(true), w, h, Color.blue);
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.black);
			// The black fill shows wherever the transition does not cover the frame; for a fade at
			// 0.5 neither image is drawn, so its thumbnail is all black.
			g.fillRect(0, 0, w, h);
			transition.paint(g, a, b, 0.5f, transition.getDefaultOption(), w, h);
			g.dispose();
			return bi;
		}

		private static BufferedImage frame(VisualCanvas c, int w, int h, Color plain) {
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			if (c == null) {
				g.setColor(plain);
				g.fillRect(0, 0, w, h);
			} else {
				// The canvas is scaled to fill the image exactly, stretching it when its
				// proportions are not four by three.
				g.scale((double) w / c.getWidth(), (double) h / c.getHeight());
				c.paint(g, false);
			}
			g.dispose();
			return bi;
		}
	}
}
