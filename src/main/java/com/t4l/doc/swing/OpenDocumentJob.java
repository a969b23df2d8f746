/*
 * Describes one pending document open for an ApplicationFrame. Subclasses supply the name, dialog
 * title key, meta info and document tree, and handle cancelling. The base class stores whether the
 * open replaces the current copy of the document. It also adds the source file to the recent
 * documents once the frame agrees.
 */
package com.t4l.doc.swing;

import com.t4l.doc.MetaInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * A document waiting to be opened by an ApplicationFrame: where it comes from and how to read it.
 */
public abstract class OpenDocumentJob {
	private final boolean reverting;

	/** <code>reverting</code>: the document replaces the open copy of itself. */
	protected OpenDocumentJob(boolean reverting) {
		this.reverting = reverting;
	}

	public boolean isReverting() {
		return reverting;
	}

	/** The file being opened, or null when the document does not come from a file. */
	public File getFile() {
		// Subclasses backed by a file override this; a null here also makes
		// addToRecentDocumentList do nothing.
		return null;
	}

	public abstract String getName();

	public abstract boolean canReadAndWrite();

	/** The key of the progress dialog's title. */
	public abstract String getDialogTitleKey();

	/** The meta info of the document, or null. */
	public abstract MetaInfo getMetaInfo() throws Exception;

	/** Reads the document's tree. */
	public abstract DocumentNode getDocumentNode(ApplicationFrame frame, TaskDescription td) throws Exception;

	/** Called when opening was cancelled after this job was taken. */
	public abstract void cancel() throws Exception;

	/** Records the opened document in the recent documents where that applies. */
	public void addToRecentDocumentList(ApplicationFrame frame, DocumentNode documentRoot) {
		File file = getFile();
		// Both must hold: there is a file, and the frame accepts that file for this document root.
		if (file != null && frame.isFileAddedToRecentDocuments(documentRoot, file))
			com.t4l.swing.library.RecentDocumentsLibraryObject.addRecentDocument(file);
	}
}
