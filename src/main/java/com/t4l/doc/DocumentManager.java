/*
 * Lists a window's open document editors by index, gives the selected one if there is one, and
 * gives the window that shows them.
 */
package com.t4l.doc;

import javax.swing.JFrame;

/**
 * The open documents of a window, one of them selected.
 */
public interface DocumentManager {
	public int getDocumentEditorCount();

	public DocumentEditor getDocumentEditor(int index);

	/** The selected editor, or null. */
	public DocumentEditor getSelectedDocumentEditor();

	/** The window the documents are shown in. */
	public JFrame getRootFrame();
}
