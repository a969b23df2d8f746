/*
 * Lists the collaboration network's shared projects that versionPredicate accepts; choosing one
 * starts an ImportFilesThread that imports that single location into the window.
 */
package com.t4l.swing.library;

import com.bric.swing.io.IOLocation;
import com.google.common.base.Predicate;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.importFiles.ImportFilesThread;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.location.CollaborationLocation;

import java.awt.geom.Point2D;

/**
 * The shared (collaboration) projects whose pages can be imported; choosing one imports its
 * pages into the window (which must be a PageImporter).
 */
public class ImportPagesMinimalLibraryPanel extends MinimalLibraryPanel {
	private static final long serialVersionUID = 1L;

	public ImportPagesMinimalLibraryPanel(ApplicationFrame frame, Predicate<CollaborationGroupListing> versionPredicate, String headerKey) {
		super(frame, new IOLocationLibraryObject(new CollaborationLocation.Directory(ApplicationFrame.getCollaborationNetwork(), versionPredicate)), headerKey, null, false);
	}

	protected void itemSelected(Point2D p2) {
		Object v = list.getSelectedValue();
		// The window serves as both the thread's owner and its PageImporter. A window that is not
		// a PageImporter, or a selection that is not an IOLocationLibraryObject, makes the choice
		// do nothing.
		if (v instanceof IOLocationLibraryObject && frame instanceof PageImporter)
			new ImportFilesThread(frame, new IOLocation[] { ((IOLocationLibraryObject) v).getIOLocation() }, (PageImporter) frame).start();
	}
}
