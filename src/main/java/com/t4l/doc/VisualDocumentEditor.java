/*
 * Editor interface for documents of pages. It exposes page counts, names and sizes, the components
 * on each page, the page of a given component, and the canvas panel the editor shows them in.
 */
package com.t4l.doc;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A DocumentEditor whose document is made of pages of visual components, shown in a
 * VisualCanvasPanel.
 */
public interface VisualDocumentEditor extends DocumentEditor {
	public int getPageCount();

	/** The page's canvas followed by its members. */
	public VisualComponent[] getPage(int index);

	public String getPageName(int index);

	public int getPageWidth();

	public int getPageHeight();

	public int getPageWidth(int pageIndex);

	public int getPageHeight(int pageIndex);

	public int[] getPageIndexForComponent(VisualComponent vc);

	public VisualCanvasPanel getVisualCanvasPanel();

	public void setVisualCanvasPanel(VisualCanvasPanel vcp);
}
