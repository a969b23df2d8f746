/*
 * A group read from XML as a speech bubble. After reading, a bubble whose second member is text is
 * rebuilt as a VisualTextBubble carrying the same attributes, ID and children. finishReading runs
 * on whichever object is returned.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.Map;

/** A speech bubble: member 0 is the bubble's shape, member 1 what it holds (text, or a scroll pane). */
public class VisualBubble extends VisualGroup {
	private static final long serialVersionUID = 1L;

	protected VisualBubble() {
	}

	@Override
	public String getXMLObjectType() {
		return "bubble";
	}

	/** The bubble's content: a text box (possibly inside a scroll pane) or another member. */
	public VisualMember getContent() {
		// Needs at least two children; child 1 is taken as the content.
		return (VisualMember) getChildAt(1);
	}

	/** Reads a bubble; one holding text becomes a VisualTextBubble. */
	public static VisualBubble readBubble(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		VisualBubble b = new VisualBubble();
		b.readNode(reader, context, td);
		return finish(b);
	}

	public static VisualBubble readBubble(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		VisualBubble b = new VisualBubble();
		b.readNode(tag, resources, td);
		return finish(b);
	}

	private static VisualBubble finish(VisualBubble b) {
		if (VisualMemberUtils.isText(b.getContent())) {
			VisualTextBubble t = new VisualTextBubble();
			// The new bubble takes over the same attribute object and requests the old bubble's
			// ID.
			t.attributes = b.attributes;
			t.requestID(b.getID());
			// Children are added in their original order, so member 0 is still the shape.
			for (com.t4l.tree.DocumentNode child : b.getChildArray())
				t.add(child);
			b = t;
		}
		// finishReading runs only once, on the returned bubble, after any replacement.
		b.finishReading();
		return b;
	}
}
