/*
 * Finds the text box inside a speech bubble, looking through one scroll pane if the content is
 * wrapped in it.
 */
package com.t4l.visual;

/** A speech bubble holding text. */
public class VisualTextBubble extends VisualBubble {
	private static final long serialVersionUID = 1L;

	protected VisualTextBubble() {
	}

	/** The bubble's text box. */
	public VisualTextBox getTextBox() {
		VisualMember m = getContent();
		if (m instanceof VisualScrollPane)
			m = (VisualMember) m.getChildAt(0);
		return m instanceof VisualTextBox ? (VisualTextBox) m : null;
	}
}
