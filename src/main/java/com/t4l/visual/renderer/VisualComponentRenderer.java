package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Map;

public interface VisualComponentRenderer<T extends VisualComponent> {
	
	void paint(Graphics2D g2, T component, Map<RenderOption,Object> renderingHints);
	
	/**
	 * Whether or not this object is cached in memory and/or on disk.
	 */
	CachedState isCached(T component);
	
	void cache(T component);
	
	void uncache(T component);
	
	void invalidate(T component, Collection<String> invalidatedStructure);
	
	/**
	 * Cached states.
	 */
	enum CachedState {
		/** This object isn't cached on disk or in memory. */
		NOT_IN_MEMORY,
		/** This object is cached in memory. */
		IN_MEMORY,
		/** This object is partially cached in memory. */
		PARTIAL,
		/** For objects that don't support caching (or *always* just know how to regenerate the cache themselves) */
		NOT_APPLICABLE,
		/**
		 * Callers combine these values when a component has several cached parts.
		 */
		;
	}
	
	RenderOption TICK_OPTION = new BasicRenderOption("Tick");
	
	/**
	 * Renders the component and it's children (when applicable).
	 */
	RenderOption INCLUDE_CHILDREN_OPTION = new BasicRenderOption("Include-Children");
	
	/**
	 * Attempt to streamline the rendering process for pure preview and
	 * appearance related rendering for best performance.
	 */
	RenderOption PREVIEW_MODE_OPTION = new BasicRenderOption("Preview-Mode");
	
	/**
	 * Equality and hash use only the name, so two options with the same name act as the same key
	 * in the options map passed to paint.
	 */
	static class BasicRenderOption implements RenderOption {
		
		final String name;
		
		BasicRenderOption(String name) {
			this.name = name;
		}
		
		@Override
		public int hashCode() {
			return name.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BasicRenderOption == false)
				return false;
			BasicRenderOption op = (BasicRenderOption)obj;
			return op.name.equals(name);
		}
		
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Marker type for keys of the options map.
	 */
	interface RenderOption { }
}
