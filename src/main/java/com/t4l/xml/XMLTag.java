/*
 * Builds a tree of tags from a StAX stream in one pass. read keeps a cursor tag: it opens a child
 * at each start element, returns to the parent at each end element, and appends character data to
 * whichever tag is open. The constructor also links each new tag into its parent's children, so
 * building and linking happen together. Lookups by name go through the children in order and fall
 * back to attributes.
 */
package com.t4l.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML element read fully into memory: name, attributes, text and child tags. Each tag knows
 * its place in document order, counted from the root.
 */
public class XMLTag {
	private final String name;
	private final XMLTag parent;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XMLTag> children = new ArrayList<XMLTag>();
	private final StringBuilder text = new StringBuilder();
	/**
	 * This is the start-element number in document order: 1 for the root element and 0 for the
	 * unnamed top. For <a><b/><c/></a>, a is 1, b is 2 and c is 3.
	 */
	private int offset;

	public XMLTag(String name, XMLTag parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null)
			parent.children.add(this);
	}

	/** Reads a whole XML stream; the returned tag is an unnamed top holding the root element. */
	public static XMLTag read(InputStream in) throws XMLStreamException {
		XMLInputFactory f = XMLInputFactory.newInstance();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XMLStreamReader r = f.createXMLStreamReader(in);
		XMLTag top = new XMLTag("", null);
		XMLTag tag = top;
		int ctr = 0;
		while (r.hasNext()) {
			int k = r.next();
			if (k == XMLStreamConstants.START_ELEMENT) {
				tag = new XMLTag(r.getLocalName(), tag);
				tag.offset = ++ctr;
				for (int a = 0; a < r.getAttributeCount(); a++)
					tag.attributes.put(r.getAttributeLocalName(a), r.getAttributeValue(a));
			} else if (k == XMLStreamConstants.END_ELEMENT) {
				tag = tag.parent;
			} else if (k == XMLStreamConstants.CHARACTERS || k == XMLStreamConstants.CDATA) {
				// Text split over several events, and whitespace between child elements, all
				// collects in the open tag.
				tag.text.append(r.getText());
			}
		}
		r.close();
		return top;
	}

	public String getName() {
		return name;
	}

	public XMLTag getParent() {
		return parent;
	}

	public String getValue() {
		return text.toString();
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * The first child tag of this name. An attribute of that name answers as a tag holding the
	 * attribute's value when there is no such child.
	 */
	public XMLTag getTag(String tagName) {
		for (XMLTag t : children) {
			if (t.name.equals(tagName))
				return t;
		}
		String a = attributes.get(tagName);
		if (a == null)
			return null;
		// The attribute tag has no parent and is not added to children, so getTags and getChildren
		// never return it. It shares its owner's offset.
		XMLTag t = new XMLTag(tagName, null);
		t.text.append(a);
		t.offset = offset;
		return t;
	}

	public List<XMLTag> getTags(String tagName) {
		List<XMLTag> list = new ArrayList<XMLTag>();
		for (XMLTag t : children) {
			if (t.name.equals(tagName))
				list.add(t);
		}
		return list;
	}

	public Iterator<XMLTag> getChildren() {
		return children.iterator();
	}

	public XMLTag getRoot() {
		XMLTag t = this;
		while (t.parent != null)
			t = t.parent;
		return t;
	}

	/** How many tags come before this one in document order. */
	public static int getOffsetFromRoot(XMLTag tag) {
		return tag.offset;
	}
}
