/*
 * Applied to each node by the recursive walk, moving any "alt tag" value to the name key unless a
 * name is already set.
 */
package com.t4l.visual.deprecated;

import com.t4l.tree.DocumentNode;

/** Old documents kept a member's description as an "alt tag"; it is now its name. */
public class AltTagDeprecationFilter extends DeprecationFilter {
	protected void filterNode(DocumentNode n) {
		rename(n, "alt tag", DocumentNode.NAME_KEY);
	}
}
