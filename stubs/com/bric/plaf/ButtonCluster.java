/*
 * A small replacement for outside code (com.bric.plaf.ButtonCluster), written from its callers:
 * makes the buttons of a toolbar one joined row.
 */
package com.bric.plaf;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.swing.plaf.ButtonUI;

/** Joins the buttons of a toolbar into one row of segments sharing a look. */
public class ButtonCluster {
	/**
	 * Gives every button of the toolbar the UI (each its own copy when it is a BevelButtonUI),
	 * marks first/middle/last segments, and if standardize makes them all the same size.
	 */
	public static void install(JToolBar toolbar, ButtonUI ui, boolean standardize) {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		for (Component c : toolbar.getComponents())
			if (c instanceof AbstractButton)
				buttons.add((AbstractButton) c);
		toolbar.setFloatable(false);
		toolbar.setOpaque(false);
		int w = 0, h = 0;
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton b = buttons.get(i);
			String position = buttons.size() == 1 ? "only" : i == 0 ? "first" : i == buttons.size() - 1 ? "last" : "middle";
			b.putClientProperty(BevelButtonUI.POSITION, position);
			b.setUI(ui instanceof BevelButtonUI ? new BevelButtonUI() : ui);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		if (standardize)
			for (AbstractButton b : buttons) {
				b.setPreferredSize(new Dimension(w, h));
				b.setMinimumSize(new Dimension(w, h));
			}
	}
}
