/*
 * Wraps one target object whose runtime class decides the kind of link. The target can be replaced
 * with setObject, and two links are equal when their targets are equal.
 */
package com.t4l.html;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

/**
 * A link from an object to its target: a web address, a file, or another object of the document
 * (held as the object, or as its ID while the object is not there).
 */
public class Hyperlink implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_WEB = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_NODE = 3;

	private Object object;

	/** A link to nothing. */
	public Hyperlink() {
	}

	public Hyperlink(Object target) {
		object = target;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object target) {
		object = target;
	}

	/** TYPE_NONE, TYPE_WEB (a URL or address), TYPE_FILE, or TYPE_NODE (an object or an ID). */
	public int getType() {
		// Order matters: null is checked first, and a String target always counts as web. Only
		// objects that are not a URL, String or File are reported as TYPE_NODE.
		if (object == null) return TYPE_NONE;
		if (object instanceof URL || object instanceof String) return TYPE_WEB;
		if (object instanceof File) return TYPE_FILE;
		return TYPE_NODE;
	}

	@Override
	public boolean equals(Object obj) {
		// Uses Objects.equals, so two empty links are equal; hashCode agrees because it hashes the
		// same field.
		return obj instanceof Hyperlink && Objects.equals(object, ((Hyperlink) obj).object);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(object);
	}
}
