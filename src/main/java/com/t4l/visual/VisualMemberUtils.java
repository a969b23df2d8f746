/*
 * Classifies members: a scroll pane counts as text when its first child is a text box, and speech
 * bubbles also pass the wider test.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentNode;

/** Questions about kinds of members. */
public class VisualMemberUtils {
	/** A text box, or a scroll pane showing one. */
	public static boolean isText(DocumentNode n) {
		if (n instanceof VisualScrollPane)
			n = n.getChildAt(0);
		return n instanceof VisualTextBox;
	}

	/** Text, or a speech bubble. */
	public static boolean isTextOrTextBubble(DocumentNode n) {
		return isText(n) || n instanceof VisualBubble;
	}
}
