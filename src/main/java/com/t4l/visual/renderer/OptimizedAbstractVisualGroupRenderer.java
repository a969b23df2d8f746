/*
 * Chooses per group between plain member-by-member painting and the image-caching renderer, using
 * the group's transient isComplex flag; cache bookkeeping goes to both renderers and their cached
 * states are combined into one answer.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.AbstractVisualGroup;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Map;

/**
 * Paints simple groups member by member, and complex groups (those AbstractVisualGroup marks
 * "isComplex") through a cached image of their members.
 */
public class OptimizedAbstractVisualGroupRenderer extends BasicAbstractVisualGroupRenderer {
	private final OriginalVisualGroupRenderer cached = new OriginalVisualGroupRenderer();

	private static boolean isComplex(AbstractVisualGroup group) {
		return Boolean.TRUE.equals(group.getTransientValue("isComplex"));
	}

	@Override
	public void paint(Graphics2D g, AbstractVisualGroup group, Map<RenderOption, Object> options) {
		if (isComplex(group))
			cached.paint(g, group, options);
		else
			super.paint(g, group, options);
	}

	@Override
	public void cache(AbstractVisualGroup group) {
		super.cache(group);
		// Caching is passed on only when the group already has a cache image key; uncaching only
		// for groups flagged complex.
		if (group.getTransientValue("OriginalVisualGroupRenderer.cacheImageKey") != null)
			cached.cache(group);
	}

	@Override
	public void uncache(AbstractVisualGroup group) {
		super.uncache(group);
		if (isComplex(group))
			cached.uncache(group);
	}

	@Override
	public CachedState isCached(AbstractVisualGroup group) {
		return combine(super.isCached(group), cached.isCached(group));
	}

	@Override
	public void invalidate(AbstractVisualGroup group, Collection<String> names) {
		super.invalidate(group, names);
		// Invalidation always reaches both renderers, whatever the flag says.
		cached.invalidate(group, names);
	}
}
