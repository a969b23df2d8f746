/*
 * Pairs a URL with an optional display name and a table of named values; when there is no name,
 * the URL's decoded last path segment is used instead.
 */
package com.t4l.net;

import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL with a display name and named properties (such as the "parent" library item it was found
 * in).
 */
public class ExtendedURL implements Serializable {
	private static final long serialVersionUID = 1L;

	private final URL url;
	private final String name;
	/**
	 * Every value stored here must be Serializable for the object to serialize.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public ExtendedURL(URL url, String name) {
		this.url = url;
		this.name = name;
	}

	public URL getURL() {
		return url;
	}

	/** The display name, or the file name when none was given. */
	public String getName() {
		return name != null ? name : getFileName();
	}

	/** The last part of the URL's path, decoded: ".../Clip%20Art/cat.png" gives "cat.png". */
	public String getFileName() {
		String path = url.getPath();
		// A path ending in "/" gives an empty name.
		String s = path.substring(path.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			// A malformed escape such as a lone "%" makes decoding fail, and the raw text is
			// returned.
			return s;
		}
	}

	public synchronized Object get(String key) {
		return properties.get(key);
	}

	public synchronized void put(String key, Object value) {
		// Storing null removes the key, so get returns null exactly when a key is absent.
		if (value == null) properties.remove(key);
		else properties.put(key, value);
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
