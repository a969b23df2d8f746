/*
 * Renders a group by passing the tick taken from the render options to the group's own
 * paintMember, which does the painting.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.AbstractVisualGroup;

import java.awt.Graphics2D;
import java.util.Map;

/** Paints a group: the group's own content (usually none), then its members one by one. */
public class BasicAbstractVisualGroupRenderer extends VisualMemberRenderer<AbstractVisualGroup> {
	@Override
	public void paintMember(Graphics2D g, AbstractVisualGroup group, Map<RenderOption, Object> options) {
		group.paintMember(getTick(options), g);
	}
}
