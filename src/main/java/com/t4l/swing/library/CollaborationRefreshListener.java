/*
 * Refreshes a library panel whenever a given container becomes visible; the constructor registers
 * the listener, so creating it is enough.
 */
package com.t4l.swing.library;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

/** Lists the shared projects again each time the panel that holds a library of them is shown. */
public class CollaborationRefreshListener implements HierarchyListener {
	private final JComponent container;
	private final MinimalLibraryPanel libraryPanel;

	public CollaborationRefreshListener(JComponent container, MinimalLibraryPanel libraryPanel) {
		this.container = container;
		this.libraryPanel = libraryPanel;
		container.addHierarchyListener(this);
	}

	public void hierarchyChanged(HierarchyEvent e) {
		// SHOWING_CHANGED fires on hiding as well, so the isShowing check limits the refresh to
		// becoming visible.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && container.isShowing()) libraryPanel.refresh();
	}
}
