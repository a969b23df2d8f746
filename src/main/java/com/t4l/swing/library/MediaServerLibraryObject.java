/*
 * Browses a media server through plain URL reads. Each folder's listChildren fetches and parses
 * its listing into child entries, both folders and items, while picking an item wraps its URL and
 * name in an ExtendedURL.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;

import java.io.BufferedReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A folder or item of the online media server. A folder's URL answers a listing, one entry a
 * line: "folder|name|url" or "item|name|url" (urls may be relative to the folder's). Picking an
 * item gives an ExtendedURL whose "parent" is the folder it was listed in.
 */
public class MediaServerLibraryObject extends ResourceObject {
	final URL url;
	final String name;
	final boolean folder;

	public MediaServerLibraryObject(ResourceObject parent, URL url, String name, boolean folder) {
		super(parent);
		this.url = url;
		this.name = name;
		this.folder = folder;
	}

	public URL getURL() {
		return url;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	public Object getObject() {
		ExtendedURL e = new ExtendedURL(url, name);
		e.put("parent", getParentObject());
		return e;
	}

	public ResourceObject[] listChildren(FilenameFilter filter, Cancellable cancellable) {
		ArrayList<ResourceObject> list = new ArrayList<ResourceObject>();
		if (!folder)
			return new ResourceObject[0];
		// Any failure, from opening the stream to a malformed URL on one line, ends the listing
		// but keeps the entries read before it.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null && (cancellable == null || !cancellable.isCancelled())) {
				// The limit of 3 leaves any further bars inside the URL field, and lines with
				// fewer than three fields are skipped.
				String[] f = line.split("\\|", 3);
				if (f.length < 3)
					continue;
				URL u = new URL(url, f[2].trim());
				// Any type other than folder counts as an item.
				boolean isFolder = f[0].trim().equals("folder");
				// The URL is resolved against the folder's URL, and the filter sees only its last
				// path segment: item|Cat|cats/cat.png gives cat.png. Folders skip the filter.
				if (isFolder || filter == null || filter.accept(null, u.getPath().substring(u.getPath().lastIndexOf('/') + 1)))
					list.add(new MediaServerLibraryObject(this, u, f[1].trim(), isFolder));
			}
		} catch (Exception e) {
			// the server cannot be reached: the folder is empty
		}
		return list.toArray(new ResourceObject[list.size()]);
	}
}
