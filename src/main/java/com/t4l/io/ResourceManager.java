/*
 * Assigns each referenced URL a name that is unique within one saved document. Names are kept in
 * insertion order, so they come out in the order resources were first added.
 */
package com.t4l.io;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the files a document refers to while it is written out, giving each one a name that
 * is unique inside the saved document.
 */
public class ResourceManager {
	private final Map<String, URL> resources = new LinkedHashMap<String, URL>();

	/**
	 * Adds a resource and returns its name in the document. The same URL always gets the same
	 * name; a different file with a name already used gets "name 2.ext", "name 3.ext"...
	 */
	public synchronized String addResource(URL url) {
		for (Map.Entry<String, URL> e : resources.entrySet()) {
			// URLs are matched by their string form, so the same address added twice gets one
			// entry.
			if (e.getValue().toString().equals(url.toString())) return e.getKey();
		}
		String path = url.getPath();
		// The name is the last segment of the URL path. A path ending in "/" gives an empty name,
		// which becomes "resource".
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) name = "resource";
		String candidate = name;
		for (int i = 2; resources.containsKey(candidate); i++) {
			String suffix = MiscIO.getSuffix(name, false);
			// Each try is built from the original name. If "photo.jpg" and "photo 2.jpg" are
			// taken, the next is "photo 3.jpg".
			candidate = MiscIO.getFileNameWithoutSuffix(name) + " " + i + (suffix.length() > 0 ? "." + suffix : "");
		}
		resources.put(candidate, url);
		return candidate;
	}

	/** The resources added so far, by name, in the order they were added. */
	public synchronized Map<String, URL> getResources() {
		// Returns a copy, so callers can iterate while more resources are added.
		return new LinkedHashMap<String, URL>(resources);
	}
}
