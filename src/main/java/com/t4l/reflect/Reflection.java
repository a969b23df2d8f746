/*
 * Finds a method by class name and method name by walking from the class up through its
 * superclasses, and makes the first match accessible. Class.forName is told not to initialize the
 * class, so no static code runs just for the lookup.
 */
package com.t4l.reflect;

import java.lang.reflect.Method;

/** Looks up classes and methods by name. */
public class Reflection {
	/**
	 * The method of that name and parameter types, declared in the class or a superclass
	 * (whatever its access), or null if there is none or the class can't be loaded.
	 * A null loader means this class's loader.
	 */
	public static Method getMethod(String className, String methodName, Class<?>[] params, ClassLoader loader) {
		try {
			Class<?> c = Class.forName(className, false, loader == null ? Reflection.class.getClassLoader() : loader);
			for (; c != null; c = c.getSuperclass()) {
				try {
					// getDeclaredMethod sees only methods declared in that exact class, hence the
					// walk; interfaces are not searched.
					Method m = c.getDeclaredMethod(methodName, params);
					m.setAccessible(true);
					return m;
				} catch (NoSuchMethodException e) {
					// look in the superclass
				}
			}
		} catch (ClassNotFoundException e) {
			// no such class: no method
		}
		return null;
	}
}
