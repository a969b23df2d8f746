/*
 * An OpenDocumentJob backed by a file. The name, the read-write check and the meta info come from
 * the file, and the frame parses the tree. cancel only raises a flag, which is checked before
 * parsing starts.
 */
package com.t4l.doc.swing;

import com.t4l.UserCancelledException;
import com.t4l.doc.MetaInfo;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.io.IOException;

/**
 * Opens a document file.
 */
public class OpenFileJob extends OpenDocumentJob {
	private final File file;
	/**
	 * Volatile so a cancel made on one thread is seen by the thread reading the document.
	 */
	private volatile boolean cancelled = false;

	public OpenFileJob(File file, boolean reverting) {
		super(reverting);
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean canReadAndWrite() {
		// Both rights are needed; a read-only file gives false.
		return file.canRead() && file.canWrite();
	}

	@Override
	public String getDialogTitleKey() {
		return isReverting() ? "ApplicationFrame.RevertingDocumentTitle" : "ApplicationFrame.OpeningDocumentTitle";
	}

	/** A plain XML file has no meta info. */
	@Override
	public MetaInfo getMetaInfo() throws IOException {
		// Any other suffix is read as a file that carries meta info.
		if (MiscIO.getSuffix(file).equals("xml"))
			return null;
		return new MetaInfo(file);
	}

	/** The progress task is left for the caller to finish. */
	@Override
	public DocumentNode getDocumentNode(ApplicationFrame frame, TaskDescription td) throws Exception {
		// Checked once, before parsing begins.
		if (cancelled)
			throw new UserCancelledException();
		return frame.parseNewDocument(file, td, isReverting(), false);
	}

	/** A cancelled job reads nothing more. */
	@Override
	public void cancel() {
		cancelled = true;
	}
}
