/*
 * A canvas drawn from its neighbours: it paints a transition between the nearest real canvases
 * before and after it. The transition and its option are stored by name and looked up again
 * through TransitionManager and TransitionOption on each read. Painting clips to the canvas and
 * fills its background. It then renders both neighbours into images of this canvas's size and
 * hands them to the transition with a progress fraction.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

/**
 * A canvas between two frames that shows a transition from the frame before it to the frame
 * after it. Where the transition is not opaque its background colour shows.
 */
public class TransitionCanvas extends VisualCanvas {
	private static final long serialVersionUID = 1L;

	private static final String TRANSITION_KEY = "transition", OPTION_KEY = "transition option",
			BACKGROUND_KEY = "background fill", BACKGROUND_ACTIVE_KEY = "background fill active";

	protected TransitionCanvas() {
	}

	public TransitionCanvas(float width, float height, Transition t, TransitionOption option) {
		super(width, height);
		setTransition(t, option);
		// Marks the new canvas unmodified after the setters above.
		setDirty(false);
	}

	public TransitionCanvas(StaxDocumentReader reader, String resource, DocumentNodeParseContext context,
			boolean printErrors, TaskDescription td, Dimension thumbnailSize) {
		super(reader, resource, context, printErrors, td, thumbnailSize);
	}

	public TransitionCanvas(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		super(tag, resources, td);
	}

	@Override
	public String getXMLObjectType() {
		return "transitionCanvas";
	}

	public Transition getTransition() {
		return TransitionManager.get((String) getValue(TRANSITION_KEY));
	}

	public TransitionOption getTransitionOption() {
		String name = (String) getValue(OPTION_KEY);
		// A missing name gives null, not a default option.
		return name == null ? null : new TransitionOption(name);
	}

	public void setTransition(Transition t, TransitionOption option) {
		setValue(TRANSITION_KEY, t == null ? null : t.getName());
		setValue(OPTION_KEY, option == null ? null : option.getName());
	}

	public Color getBackgroundFill() {
		Color c = (Color) getValue(BACKGROUND_KEY);
		// With no stored colour the background is black.
		return c == null ? Color.black : c;
	}

	public void setBackgroundFill(Color c) {
		setValue(BACKGROUND_KEY, c);
	}

	public boolean isBackgroundFillActive() {
		return !Boolean.FALSE.equals(getValue(BACKGROUND_ACTIVE_KEY));
	}

	public void setBackgroundFillActive(boolean b) {
		// "Active" is stored as the key's absence, so anything but FALSE reads as active.
		setValue(BACKGROUND_ACTIVE_KEY, b ? null : Boolean.FALSE);
	}

	/** The canvas next to this one among its siblings (skipping other transitions), or null. */
	public VisualCanvas getNeighbor(boolean after) {
		DocumentNode p = getParent();
		if (p == null)
			return null;
		// Starts beside this canvas and steps one sibling at a time in the chosen direction until
		// the child list ends. Transition canvases are passed over, so two transitions in a row
		// still see real frames.
		for (int i = p.getIndex(this) + (after ? 1 : -1); i >= 0 && i < p.getChildCount(); i += after ? 1 : -1) {
			DocumentNode n = p.getChildAt(i);
			if (n instanceof VisualCanvas && !(n instanceof TransitionCanvas))
				return (VisualCanvas) n;
		}
		return null;
	}

	/** Shows the transition; DEFAULT_TICK shows it half way. */
	@Override
	public void paint(float tick, Graphics2D g, boolean highQuality) {
		Transition t = getTransition();
		// Works on a copy so the clip and colour don't leak into the caller's graphics; the copy
		// is disposed at the end.
		g = (Graphics2D) g.create();
		g.clip(getBounds());
		if (isBackgroundFillActive()) {
			g.setColor(getBackgroundFill());
			g.fill(getBounds());
		}
		// A tick of 25 gives f = 0.25, and DEFAULT_TICK gives f = 0.5.
		float f = tick == DEFAULT_TICK ? 0.5f : tick / 100f;
		BufferedImage a = render(getNeighbor(false), highQuality);
		BufferedImage b = render(getNeighbor(true), highQuality);
		if (t != null) {
			t.paint(g, a, b, f, getTransitionOption(), getWidth(), getHeight());
		} else if (f < 1 ? a != null : b == null) {
			g.drawImage(a, 0, 0, null);
		} else {
			g.drawImage(b, 0, 0, null);
		}
		g.dispose();
	}

	private BufferedImage render(VisualCanvas c, boolean highQuality) {
		if (c == null)
			return null;
		BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// The neighbour is stretched to this canvas's size: a 1280 by 960 neighbour on a 640 by
		// 480 transition is drawn at half scale.
		g.scale(getWidth2D() / c.getWidth2D(), getHeight2D() / c.getHeight2D());
		c.paint(g, highQuality);
		g.dispose();
		return bi;
	}
}
