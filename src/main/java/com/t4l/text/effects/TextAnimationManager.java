/*
 * Offers and paints entrance effects for canvas members: getNames lists the effects every selected
 * member supports, and paint draws one member on a copy of the Graphics2D with that effect's
 * composite, clip or offset applied for progress f. Effects are picked by comparing plain strings.
 */
package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The text effects: how text (or any member) appears over the first part of its frame.
 * "Typewriter" is offered only for text boxes.
 */
public class TextAnimationManager {
	public static final String FADE_IN = "Fade In", WIPE = "Wipe", RISE = "Rise", TYPEWRITER = "Typewriter";

	/** The effects that suit all of these members. */
	public static String[] getNames(VisualMember[] members) {
		List<String> names = new ArrayList<String>();
		names.add(FADE_IN);
		names.add(WIPE);
		names.add(RISE);
		// Starting from members.length > 0 keeps Typewriter out when nothing is selected; one
		// non-text member among text boxes also removes it.
		boolean text = members.length > 0;
		for (VisualMember m : members)
			text &= m instanceof VisualTextBox;
		if (text)
			names.add(TYPEWRITER);
		return names.toArray(new String[names.size()]);
	}

	/** Paints the member with the named effect run to fraction f (0 to 1). */
	public static void paint(String name, String option, VisualMember m, float f, Graphics2D g, boolean topLeft,
			boolean includeChildren, boolean previewMode) {
		// The copy takes the composite, clip and translation, so the caller's Graphics2D is
		// unchanged after dispose.
		g = (Graphics2D) g.create();
		Rectangle2D b = m.getBounds();
		if (TYPEWRITER.equals(name) && m instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox) m;
			// Shows a rounded share of the characters: ten characters at f = 0.35 give round(3.5)
			// = 4.
			t.paintTypedText(g, Math.round(f * t.getText().length()));
			g.dispose();
			return;
		}
		if (FADE_IN.equals(name)) {
			// AlphaComposite.getInstance rejects alpha outside 0 to 1, so f must already be in
			// that range here.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
		} else if (WIPE.equals(name)) {
			// The clip grows rightwards from the left edge, with one pixel of margin on every side
			// so edge pixels are not cut; at f = 1 it covers the whole bounds.
			g.clip(new Rectangle2D.Double(b.getX() - 1, b.getY() - 1, (b.getWidth() + 2) * f, b.getHeight() + 2));
		} else if (RISE.equals(name)) {
			g.clip(new Rectangle2D.Double(b.getX() - 1, b.getY() - 1, b.getWidth() + 2, b.getHeight() + 2));
			// The member is drawn lower by (1 - f) of its height inside a clip of its own bounds:
			// at f = 0 it lies entirely below the clip and is unseen, at f = 1 it is in place.
			g.translate(0, (1 - f) * b.getHeight());
		}
		// Any other name leaves g unchanged, so the member is painted plainly.
		m.paint(VisualCanvas.DEFAULT_TICK, g, topLeft, includeChildren, previewMode);
		g.dispose();
	}
}
