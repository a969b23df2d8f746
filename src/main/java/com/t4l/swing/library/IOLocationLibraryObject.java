/*
 * Adapts an IOLocation to a library entry. Name and folder state come from the location, and
 * children are the location's own children wrapped as entries with this one as parent. A
 * collaboration location also gets a thumbnail drawn from its group's icon.
 */
package com.t4l.swing.library;

import com.bric.swing.io.IOLocation;
import com.t4l.Cancellable;

import java.io.FilenameFilter;
import java.util.ArrayList;

/** A library entry for an IOLocation (a file, a shared project...); folders list their children. */
public class IOLocationLibraryObject extends ResourceObject {
	protected final IOLocation location;

	public IOLocationLibraryObject(IOLocation location) {
		this(null, location);
	}

	public IOLocationLibraryObject(ResourceObject parent, IOLocation location) {
		super(parent);
		this.location = location;
	}

	public IOLocation getIOLocation() {
		return location;
	}

	public String getName() {
		return location.getName();
	}

	public boolean isFolder() {
		return location.isDirectory();
	}

	public Object getObject() {
		return location;
	}

	/** A shared project shows the icon its owner chose for it. */
	public java.awt.image.BufferedImage getThumbnail(int size) {
		// Any other kind of location has no thumbnail.
		if (!(location instanceof com.t4l.io.location.CollaborationLocation)) return null;
		javax.swing.Icon icon = com.t4l.doc.collaboration.CollaborationIcons.getIcon(((com.t4l.io.location.CollaborationLocation) location).getCollaborationGroupListing().getIcon());
		// The image takes the icon's own width and height, and the icon is painted into it with no
		// component.
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return bi;
	}

	public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
		ArrayList<IOLocation> children = new ArrayList<IOLocation>();
		// The location fills the list itself and is handed the cancellable.
		location.listChildren(children, cancellable);
		ArrayList<ResourceObject> list = new ArrayList<ResourceObject>();
		// Hidden children are skipped and folders are always kept. The filter gets a null
		// directory, since a location need not be a file.
		for (IOLocation c : children)
			if (!c.isHidden() && (c.isDirectory() || filter == null || filter.accept(null, c.getName())))
				list.add(new IOLocationLibraryObject(this, c));
		return list.toArray(new ResourceObject[list.size()]);
	}
}
