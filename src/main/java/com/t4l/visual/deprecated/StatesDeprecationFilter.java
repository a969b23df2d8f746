/*
 * Renames the three old per-state keys to their look.* keys on each node; an existing new key
 * wins, and a present old key is removed either way.
 */
package com.t4l.visual.deprecated;

import com.t4l.tree.DocumentNode;

/** Old documents kept the looks for mouse states under "rollover state" and "pressed state". */
public class StatesDeprecationFilter extends DeprecationFilter {
	protected void filterNode(DocumentNode n) {
		rename(n, "default state", "look.default");
		rename(n, "rollover state", "look.rollover");
		rename(n, "pressed state", "look.pressed");
	}
}
