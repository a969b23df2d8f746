/*
 * A member that shows its child members one after another. getFrame turns the paint tick into
 * seconds, divides by the frame duration and wraps around the picture count, and paintMember
 * paints only that child. Non-member children are skipped in counting and picking. The outline is
 * the union of all pictures' bounds, and the member counts as animated once it has two pictures.
 */
package com.t4l.visual.animation;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Map;

/**
 * A flip-book member ("animation" in saved files): its children are the pictures, shown one at a
 * time, each for the frame duration, in a loop. A still shows the first picture.
 */
public class VisualAnimationMember extends VisualMember {
	private static final long serialVersionUID = 1L;

	public static final String FRAME_DURATION_KEY = "frame duration";
	public static final float DEFAULT_FRAME_DURATION = .1f;

	protected VisualAnimationMember() {
	}

	public static VisualAnimationMember read(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		VisualAnimationMember m = new VisualAnimationMember();
		m.readNode(reader, context, td);
		// Cleared after reading so a member just loaded does not count as edited.
		m.setDirty(false);
		return m;
	}

	public static VisualAnimationMember read(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		VisualAnimationMember m = new VisualAnimationMember();
		m.readNode(tag, resources, td);
		m.setDirty(false);
		return m;
	}

	public String getXMLObjectType() {
		return "animation";
	}

	public float getFrameDuration() {
		Object v = getValue(FRAME_DURATION_KEY);
		float d = v instanceof Number ? ((Number) v).floatValue() : DEFAULT_FRAME_DURATION;
		// A missing, non-numeric, zero or negative stored value falls back to
		// DEFAULT_FRAME_DURATION, so getFrame never divides by zero.
		return d > 0 ? d : DEFAULT_FRAME_DURATION;
	}

	public int getFrameCount() {
		int n = 0;
		for (DocumentNode c : getChildArray())
			if (c instanceof VisualMember) n++;
		return n;
	}

	/** The picture shown at a tick (a percent of its frame's duration; negative for a still), or null without pictures. */
	public VisualMember getFrame(float tick) {
		int n = getFrameCount();
		if (n == 0) return null;
		VisualCanvas canvas = getCanvas();
		// Without a canvas, the tick is taken as seconds. Example: on a 2-second canvas at tick
		// 50, seconds is 1; with a frame duration of 0.25 that is step 4, and with 3 pictures 4 %
		// 3 picks the second picture.
		float seconds = canvas == null ? tick : tick / 100 * canvas.getDuration();
		int index = tick < 0 ? 0 : (int) (seconds / getFrameDuration()) % n;
		for (DocumentNode c : getChildArray()) {
			if (c instanceof VisualMember && index-- == 0) return (VisualMember) c;
		}
		return null;
	}

	public boolean isAnimated() {
		return getFrameCount() > 1 || super.isAnimated();
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		Rectangle2D r = null;
		for (DocumentNode c : getChildArray()) {
			if (c instanceof VisualMember) {
				Rectangle2D b = ((VisualMember) c).getBounds();
				// The first bounds are cloned so the union is built in a rectangle of its own;
				// with no pictures an empty rectangle is returned.
				if (r == null) r = (Rectangle2D) b.clone(); else r.add(b);
			}
		}
		return r == null ? new Rectangle2D.Float() : r;
	}

	public void paintMember(float tick, Graphics2D g) {
		VisualMember frame = getFrame(tick);
		if (frame != null) frame.paint(tick, g, false, true, false);
	}

	/** The pictures are painted one at a time by paintMember, never all together. */
	public void paintMemberChildren(Graphics2D g) {
	}
}
