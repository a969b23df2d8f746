/*
 * A property listener that passes each event, with its weakly held object, to the subclass's
 * propertyChange(T, event). Once that object is collected, the next event makes it call the
 * source's public removePropertyChangeListener(PropertyChangeListener) by reflection.
 */
package com.t4l.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

/**
 * A listener that holds the object it concerns weakly. Once that object is gone, the listener
 * takes itself off the event's source.
 */
public abstract class WeaklyReferencedPropertyChangeListener<T> implements PropertyChangeListener {
	private final WeakReference<T> ref;

	public WeaklyReferencedPropertyChangeListener(T t) {
		ref = new WeakReference<T>(t);
	}

	public abstract void propertyChange(T t, PropertyChangeEvent e);

	public final void propertyChange(PropertyChangeEvent e) {
		T t = ref.get();
		if (t != null) {
			propertyChange(t, e);
			return;
		}
		try {
			e.getSource().getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class)
					.invoke(e.getSource(), this);
		} catch (Exception ex) {
			// the source can't drop listeners: this one stays, ignoring events
		}
	}
}
