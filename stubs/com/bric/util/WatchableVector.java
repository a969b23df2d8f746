/*
 * A small replacement for outside code (com.bric.util.WatchableVector), written from its callers:
 * the list IOLocation.listChildren fills.
 */
package com.bric.util;

import java.util.Vector;

/** A Vector that is filled while it is listed. */
public class WatchableVector<T> extends Vector<T> {
	private static final long serialVersionUID = 1L;
}
