/*
 * Finds the version attribute of a tree's root element, stepping past the unnamed top tag that
 * XMLTag.read creates; a version that is not a number throws NumberFormatException.
 */
package com.t4l.xml;

import java.util.Iterator;

/**
 * Reads document-wide facts from a tag tree.
 */
public class XMLDocumentWrapper {
	/** The <code>version</code> of the root element above this tag, or 0 if it has none. */
	public static float getInternalVersion(XMLTag tag) {
		XMLTag top = tag.getRoot();
		Iterator<XMLTag> i = top.getChildren();
		XMLTag root = top.getName().length() == 0 && i.hasNext() ? i.next() : top;
		String v = root.getAttribute("version");
		return v == null ? 0 : Float.parseFloat(v);
	}
}
