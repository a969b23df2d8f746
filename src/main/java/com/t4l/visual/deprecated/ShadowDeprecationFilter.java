/*
 * Converts the old shadow keys into an effect on the member's default mouse-state look, then
 * removes both keys from every node, whether or not it is a member.
 */
package com.t4l.visual.deprecated;

import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/** Old documents gave members a "shadow" flag (and "shadow offset"); it is now a look effect. */
public class ShadowDeprecationFilter extends DeprecationFilter {
	protected void filterNode(DocumentNode n) {
		Object shadow = n.getValue("shadow");
		Object offset = n.getValue("shadow offset");
		if (shadow == null && offset == null)
			return;
		// Only a member whose flag is exactly Boolean.TRUE gets the effect; a non-numeric offset
		// leaves the effect's offset as it was.
		if (n instanceof VisualMember && Boolean.TRUE.equals(shadow)) {
			Look.Effect e = ((VisualMember) n).getLook(VisualMember.MouseState.DEFAULT).getEffect();
			e.setActive(true);
			e.setType(Look.Effect.SHADOW);
			if (offset instanceof Number)
				e.setOffset(((Number) offset).floatValue());
		}
		n.setValue("shadow", null, true);
		n.setValue("shadow offset", null, true);
	}
}
