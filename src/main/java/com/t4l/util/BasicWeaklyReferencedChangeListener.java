/*
 * Forwards Swing change events to a method that reflection finds by name on an object held only
 * through a WeakReference. A listener left registered therefore does not keep the target
 * reachable, and after the target is collected each event is dropped.
 */
package com.t4l.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.t4l.error.ErrorManager;

/**
 * On each change, calls a named method of a weakly held object, so listening does not keep
 * the object alive. Once it is gone, changes are ignored.
 */
public class BasicWeaklyReferencedChangeListener<T> implements ChangeListener {
	private final WeakReference<T> ref;
	private final String methodName;
	/**
	 * The same array is passed on every call.
	 */
	private final Object[] args;

	public BasicWeaklyReferencedChangeListener(T target, String methodName) {
		this(target, methodName, new Object[0]);
	}

	public BasicWeaklyReferencedChangeListener(T target, String methodName, Object[] args) {
		ref = new WeakReference<T>(target);
		this.methodName = methodName;
		this.args = args;
	}

	public void stateChanged(ChangeEvent e) {
		T target = ref.get();
		if (target == null) return;
		try {
			// Searches the target's class and then each superclass, taking the first declared
			// method with the right name and argument count; argument types are not checked, and
			// among overloads with that count the pick follows getDeclaredMethods order, which is
			// unspecified.
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
						// setAccessible lets private and protected methods be called.
						m.setAccessible(true);
						m.invoke(target, args);
						return;
					}
				}
			}
			// A missing method is reported through ErrorManager like a failure of the call itself,
			// and the event is otherwise ignored.
			throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}
}
