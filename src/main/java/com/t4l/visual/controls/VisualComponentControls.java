/*
 * Base for tools attached to a VisualCanvasPanel: construction adds the instance to the panel's
 * control list and dispose takes it off, while the static lookups scan that list by runtime type.
 */
package com.t4l.visual.controls;

import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.ArrayList;
import java.util.List;

/** A mouse or keyboard tool working on a canvas panel; it registers itself with the panel. */
public abstract class VisualComponentControls {
	protected final VisualCanvasPanel panel;

	protected VisualComponentControls(VisualCanvasPanel panel) {
		this.panel = panel;
		// Registering from the constructor puts a subclass on the panel before its own constructor
		// body runs.
		panel.addControls(this);
	}

	public VisualCanvasPanel getPanel() {
		return panel;
	}

	/** Takes these controls off their panel. */
	public void dispose() {
		panel.removeControls(this);
	}

	/** The first controls of this type on the panel, or null. */
	public static <T> T get(VisualCanvasPanel panel, Class<T> type) {
		T[] all = getMultiple(panel, type);
		return all.length == 0 ? null : all[0];
	}

	/** Every control of this type on the panel (none when the panel is null). */
	@SuppressWarnings("unchecked")
	public static <T> T[] getMultiple(VisualCanvasPanel panel, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (panel != null) {
			for (Object c : panel.getControls()) {
				if (type.isInstance(c))
					list.add(type.cast(c));
			}
		}
		// Array.newInstance gives an array whose runtime component type is the requested class, so
		// the unchecked cast holds; an empty match gives a zero-length array, which get turns into
		// null.
		return list.toArray((T[]) java.lang.reflect.Array.newInstance(type, list.size()));
	}
}
