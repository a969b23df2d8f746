/*
 * A picture member whose outline is cut down to a stored selection shape; without one it keeps the
 * picture's usual outline.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.xml.XMLTag;

import java.awt.Shape;
import java.awt.geom.Area;
import java.net.URL;
import java.util.Map;

/** A piece cut out of a picture: the picture shown only inside a selection outline. */
public class ImageSelection extends VisualImage {
	private static final long serialVersionUID = 1L;

	protected ImageSelection() {
	}

	public ImageSelection(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		super(tag, resources, td);
	}

	@Override
	public String getXMLObjectType() {
		return "imageselection";
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		Shape s = (Shape) getValue(SELECTION_KEY);
		if (s == null)
			return super.getUntransformedOutline(includeStroke);
		// The outline is the intersection of the shape from rect() with the stored selection;
		// includeStroke only matters when no selection is stored.
		Area a = new Area(rect());
		a.intersect(new Area(s));
		return a;
	}
}
