/*
 * Paints a member by calling the member's own paintMember with the tick taken from the render
 * options. Children are painted through a paintMemberChildren(Graphics2D) method found by
 * reflection on the member's class, or else through the inherited routine. The result of each
 * lookup is remembered per class in two static maps shared by every instance.
 */
package com.t4l.visual.renderer;

import com.t4l.reflect.Reflection;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class GenericVisualMemberRenderer<T extends VisualMember> extends VisualMemberRenderer<T> {

	@Override
	public void paintMember(Graphics2D g,T visualMember,Map<RenderOption,Object> options) {
		visualMember.paintMember(getTick(options),g);
	}

	@Override
	public CachedState isCached(T visualComponent) {
		/*
		 * Arbitrary paintMember renderings are not cached.
		 */
		return CachedState.NOT_APPLICABLE;
	}

	/**
	 * Records every class already searched, including classes with no matching method, so the
	 * reflective lookup runs at most once per class; adds are guarded by the synchronized block
	 * below.
	 */
	private static Set<Class> searchedClasses = new HashSet<Class>();
	/**
	 * Holds only the classes where a method was found. A Hashtable is used so the read after the
	 * synchronized block is itself synchronized.
	 */
	private static Map<Class,Method> paintMemberChildrenMethod = new Hashtable<Class,Method>();
	@Override
	public void paintMemberChildren(Graphics2D g,T visualMember,Map<RenderOption,Object> options) {
		Class c = visualMember.getClass();
		synchronized(searchedClasses) {
			if(searchedClasses.add(c)) {
				/*
				 * Look up a paintMemberChildren(Graphics2D) method only once
				 * per class.
				 */
				Method method = Reflection.getMethod(c.getName(),"paintMemberChildren",new Class[] { Graphics2D.class },null);
				if(method!=null) {
					paintMemberChildrenMethod.put(c,method);
				}
			}
		}
		Method method = paintMemberChildrenMethod.get(c);
		if(method!=null) {
			// If the invoke throws, the stack trace is printed and control falls through to the
			// inherited children painting.
			try {
				method.invoke(visualMember,g);
				return;
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch(IllegalAccessException e) {
				e.printStackTrace();
			} catch(InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		super.paintMemberChildren(g,visualMember,options);
	}
}
