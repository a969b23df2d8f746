/*
 * Reads attributes from StAX start-element events. The lookup uses a QName with no namespace, so
 * only attributes without a namespace match.
 */
package com.t4l.xml;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * Small helpers for reading StAX events.
 */
public class XMLUtils {
	/** Returns the attribute of a start element; throws if the event has none of that name. */
	public static String getAttribute(XMLEvent event, String name) {
		String s = getAttribute(event, name, null);
		if (s == null)
			throw new IllegalArgumentException("The element " + event + " has no \"" + name + "\" attribute.");
		return s;
	}

	/** Returns the attribute of a start element, or <code>defaultValue</code>. */
	public static String getAttribute(XMLEvent event, String name, String defaultValue) {
		// A null event, or one that is not a start element, gets the default, so the one-argument
		// form throws for it.
		if (event == null || !event.isStartElement())
			return defaultValue;
		Attribute a = event.asStartElement().getAttributeByName(new QName(name));
		return a == null ? defaultValue : a.getValue();
	}
}
