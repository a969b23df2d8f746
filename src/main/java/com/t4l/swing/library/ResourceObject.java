/*
 * Base of every library entry: subclasses supply a name and may mark themselves as folders, list
 * children, return the object that picking them yields and draw a thumbnail. The defaults describe
 * a plain item with no children, itself as its object and no thumbnail.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;

import java.awt.image.BufferedImage;
import java.io.FilenameFilter;

/**
 * An entry of a library: a folder that lists children, or an item that can be added. Each
 * object has one {@link ResourceLabel} showing it in lists.
 */
public abstract class ResourceObject {
	protected final ResourceObject parent;
	private ResourceLabel label;

	protected ResourceObject(ResourceObject parent) {
		this.parent = parent;
	}

	/** The folder this object was listed in, or null. */
	public ResourceObject getParentObject() {
		return parent;
	}

	public abstract String getName();

	public boolean isFolder() {
		return false;
	}

	/**
	 * The children of a folder, those the filter accepts (null accepts all); items have none.
	 * @param cancellable may be null; listing stops early once it is cancelled.
	 */
	public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
		// Never null: an item answers with an empty array, so callers can loop without a check.
		return new ResourceObject[0];
	}

	/** What picking this object adds (a File, a URL, a Transition...); by default the object itself. */
	public Object getObject() {
		return this;
	}

	/** A picture of this object at most size pixels across, or null for the generic icon. */
	public BufferedImage getThumbnail(int size) {
		return null;
	}

	public ResourceLabel getResourceLabel() {
		// Built on first use and cached, so the label keeps the name that getName returned at that
		// moment.
		if (label == null)
			label = new ResourceLabel(this, getName());
		return label;
	}

	public String toString() {
		return getName();
	}
}
