/*
 * A library panel over the recent-documents folder that lists it again each time the panel is
 * shown, so documents recorded since the last display appear, and that opens a chosen file through
 * the application frame.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

/** The recent documents; choosing one opens it. */
public class RecentDocumentsMinimalLibraryPanel extends MinimalLibraryPanel {
	private static final long serialVersionUID = 1L;

	public RecentDocumentsMinimalLibraryPanel(ApplicationFrame frame, ResourceObject recent, String headerKey, FilenameFilter filter, boolean navigable) {
		super(frame, recent, headerKey, filter, navigable);
		addAncestorListener(new javax.swing.event.AncestorListener() {
			public void ancestorAdded(javax.swing.event.AncestorEvent e) {
				// Runs whenever this panel or an ancestor becomes visible or is added to the
				// component hierarchy.
				refresh();
			}

			public void ancestorRemoved(javax.swing.event.AncestorEvent e) {
			}

			public void ancestorMoved(javax.swing.event.AncestorEvent e) {
			}
		});
	}

	protected void itemSelected(Point2D p2) {
		Object v = list.getSelectedValue();
		// Only file entries are opened; anything else, such as a folder, falls back to the base
		// behaviour.
		if (v instanceof FileLibraryObject)
			frame.open((File) ((FileLibraryObject) v).getObject());
		else
			super.itemSelected(p2);
	}
}
