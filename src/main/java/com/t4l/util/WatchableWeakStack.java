/*
 * Keeps weak references in insertion order. contains checks identity from the newest entry down
 * and drops cleared references as it goes.
 */
package com.t4l.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A stack that holds its elements weakly: an element goes once nothing else refers to it. */
public class WatchableWeakStack<T> {
	private final List<WeakReference<T>> list = new ArrayList<WeakReference<T>>();

	public synchronized void add(T t) {
		list.add(new WeakReference<T>(t));
	}

	public synchronized boolean contains(T t) {
		for (int a = list.size() - 1; a >= 0; a--) {
			T e = list.get(a).get();
			// Walking backwards lets entries be removed without skipping the ones not yet visited.
			if (e == null) list.remove(a);
			else if (e == t) return true;
		}
		return false;
	}
}
