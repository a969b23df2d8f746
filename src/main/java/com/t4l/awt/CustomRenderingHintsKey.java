/*
 * Gives each name one shared rendering hint key, kept in a static map, so code asking for the same
 * name always gets the same key.
 */
package com.t4l.awt;

import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

/** Rendering hint keys of the program's own, one per name, accepting any value. */
public class CustomRenderingHintsKey extends RenderingHints.Key {
	private static final Map<String, CustomRenderingHintsKey> keys = new HashMap<String, CustomRenderingHintsKey>();
	private final String name;

	private CustomRenderingHintsKey(String name, int id) {
		super(id);
		this.name = name;
	}

	/** Returns the one key with this name, making it on first use. */
	public static synchronized CustomRenderingHintsKey getKey(String name) {
		CustomRenderingHintsKey k = keys.get(name);
		if (k == null) {
			// The id is the map size, so keys get 0, 1, 2 and so on; RenderingHints.Key needs ids
			// that are unique within this class.
			k = new CustomRenderingHintsKey(name, keys.size());
			keys.put(name, k);
		}
		return k;
	}

	@Override
	public boolean isCompatibleValue(Object val) {
		// Any value, null included, is accepted for these keys.
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
}
