/*
 * Lists the shared projects of the collaboration network that versionPredicate accepts, and asks
 * the window to join the group of the one chosen.
 */
package com.t4l.swing.library;

import com.google.common.base.Predicate;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.CollaborationLocation;

import java.awt.geom.Point2D;

/** The projects shared on the collaboration network; choosing one asks to join it. */
public class CollaborationLibraryPanel extends MinimalLibraryPanel {
	private static final long serialVersionUID = 1L;

	public CollaborationLibraryPanel(ApplicationFrame frame, Predicate<CollaborationGroupListing> versionPredicate, String headerKey) {
		super(frame, new IOLocationLibraryObject(new CollaborationLocation.Directory(ApplicationFrame.getCollaborationNetwork(), versionPredicate)), headerKey, null, false);
	}

	@Override
	protected void itemSelected(Point2D p2) {
		Object v = list.getSelectedValue();
		if (v instanceof IOLocationLibraryObject) {
			// Every entry listed under the collaboration Directory is taken to be a
			// CollaborationLocation; this cast relies on it.
			CollaborationLocation location = (CollaborationLocation)((IOLocationLibraryObject)v).getIOLocation();
			frame.joinCollaborationGroup(location.getCollaborationGroupListing());
		}
	}
}
