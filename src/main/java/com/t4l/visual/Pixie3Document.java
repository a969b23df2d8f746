/*
 * A canvas group, read from a document stream and saved under the XML type "pixie3". Its pages are
 * found in its first nested canvas group, if it has one.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;

import java.awt.Dimension;

/** A Pixie 3 document: its pages are the canvases of its page group. */
public class Pixie3Document extends VisualCanvasGroup {
	private static final long serialVersionUID = 1L;

	protected Pixie3Document() {
	}

	public Pixie3Document(StaxDocumentReader reader, DocumentNodeParseContext context, Dimension thumbnailSize,
			boolean membersOnly, TaskDescription td) {
		super(reader, context, thumbnailSize, membersOnly, td);
	}

	@Override
	public String getXMLObjectType() {
		return "pixie3";
	}

	/** The group holding the pages: the first nested group, or this document itself. */
	public VisualCanvasGroup getPixiePageGroup() {
		// Children are checked in order and the first VisualCanvasGroup wins; with none, this
		// document's own canvases are the pages.
		for (DocumentNode n : getChildArray()) {
			if (n instanceof VisualCanvasGroup)
				return (VisualCanvasGroup) n;
		}
		return this;
	}
}
