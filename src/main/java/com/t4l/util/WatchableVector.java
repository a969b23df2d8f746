/*
 * A Vector that reports additions, removals and replacements to ListDataListeners with the
 * affected index range. Each override changes the contents first and fires afterwards, outside the
 * vector's lock. Where the index depends on the current size, it is read in the same synchronized
 * block as the change.
 */
package com.t4l.util;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A Vector that tells its listeners when elements are added, removed or replaced. */
public class WatchableVector<T> extends Vector<T> {
	private static final long serialVersionUID = 1L;

	private final transient CopyOnWriteArrayList<ListDataListener> listeners = new CopyOnWriteArrayList<ListDataListener>();

	public void addListDataListener(ListDataListener l) {
		listeners.addIfAbsent(l);
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}

	private void fire(int type, int index0, int index1) {
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		for (ListDataListener l : listeners) {
			// The type picks the listener method; anything other than added or removed goes to
			// contentsChanged.
			if (type == ListDataEvent.INTERVAL_ADDED) l.intervalAdded(e);
			else if (type == ListDataEvent.INTERVAL_REMOVED) l.intervalRemoved(e);
			else l.contentsChanged(e);
		}
	}

	@Override
	public boolean add(T t) {
		int index;
		synchronized (this) {
			super.add(t);
			// Read under the same lock as the append, so another thread's add can't shift the
			// reported index.
			index = size() - 1;
		}
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
		return true;
	}

	@Override
	public void add(int index, T t) {
		super.add(index, t);
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		int start;
		synchronized (this) {
			start = size();
			super.addAll(c);
		}
		// The interval covers the appended elements: size 3 plus two new ones reports 3..4. An
		// empty collection fires nothing and returns false.
		if (!c.isEmpty()) fire(ListDataEvent.INTERVAL_ADDED, start, start + c.size() - 1);
		return !c.isEmpty();
	}

	@Override
	public T set(int index, T t) {
		T old = super.set(index, t);
		fire(ListDataEvent.CONTENTS_CHANGED, index, index);
		return old;
	}

	@Override
	public boolean removeElement(Object o) {
		int index;
		synchronized (this) {
			index = indexOf(o);
			// Lookup and removal share one lock, so the reported index is the one actually
			// removed.
			if (index == -1) return false;
			super.remove(index);
		}
		fire(ListDataEvent.INTERVAL_REMOVED, index, index);
		return true;
	}

	@Override
	public T remove(int index) {
		T old = super.remove(index);
		fire(ListDataEvent.INTERVAL_REMOVED, index, index);
		return old;
	}

	@Override
	public void removeAllElements() {
		int n;
		synchronized (this) {
			n = size();
			super.removeAllElements();
		}
		// Removing four elements reports 0..3; clearing an empty vector fires nothing.
		if (n > 0) fire(ListDataEvent.INTERVAL_REMOVED, 0, n - 1);
	}
}
