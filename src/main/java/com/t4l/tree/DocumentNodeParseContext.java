/*
 * Carries, for the load methods of document nodes, the name of the stream being read and a map
 * from package entry names to URLs, both set once at construction and passed on to value decoding.
 */
package com.t4l.tree;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * What nodes being read from a document need besides the XML: the name of the stream being read
 * and the package's resources by entry name.
 */
public class DocumentNodeParseContext {
	private final String streamName;
	private final Map<String, URL> resources;

	/** Either argument may be null (a plain XML file has no resources). */
	public DocumentNodeParseContext(String streamName, Map<String, URL> resources) {
		this.streamName = streamName;
		// A null map becomes an empty one, so getResource gives null instead of throwing.
		this.resources = resources == null ? Collections.<String, URL> emptyMap() : resources;
	}

	public String getStreamName() {
		return streamName;
	}

	public Map<String, URL> getResourceMap() {
		return resources;
	}

	/** The URL of a package entry, or null. */
	public URL getResource(String name) {
		return resources.get(name);
	}
}
