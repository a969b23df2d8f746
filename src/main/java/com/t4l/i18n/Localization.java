/*
 * Walks a Swing component tree and calls updateLocale on each Localizable child. A failure in one
 * child is reported and the walk goes on.
 */
package com.t4l.i18n;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.JMenu;

import com.t4l.error.ErrorManager;

/** Passes a change of language through a tree of components. */
public class Localization {
	/**
	 * Calls <code>updateLocale</code> on every Localizable component below <code>c</code>
	 * (and all their descendants if <code>recursive</code>). <code>path</code> names
	 * <code>c</code> in error reports.
	 */
	public static void update(Component c, Locale l, boolean recursive, String path) {
		Component[] children;
		// JMenu is tested before Container because a menu's items are reached through
		// getMenuComponents. Plain components end the walk, and c itself is never updated, only
		// its children.
		if (c instanceof JMenu) {
			children = ((JMenu) c).getMenuComponents();
		} else if (c instanceof Container) {
			children = ((Container) c).getComponents();
		} else {
			return;
		}
		for (int a = 0; a < children.length; a++) {
			// For the third child of "Frame", a JLabel, this builds "Frame/JLabel2".
			String childPath = path + "/" + children[a].getClass().getSimpleName() + a;
			try {
				if (children[a] instanceof Localizable) {
					((Localizable) children[a]).updateLocale(l);
				}
			} catch (RuntimeException e) {
				System.err.println("Localization failed at " + childPath);
				ErrorManager.println(e);
			}
			// Recursion runs even when the child's own update threw.
			if (recursive) update(children[a], l, true, childPath);
		}
	}
}
