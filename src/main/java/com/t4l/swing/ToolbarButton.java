/*
 * Turns a localized button into a flat toolbar button. The constructor switches off the look and
 * feel's fill, border and focus painting. paintComponent then paints its own rounded background,
 * chosen from the button model's state, before the normal icon and text.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A flat toolbar button: an icon with its localized text (if any) below it, drawn with a
 * rounded background while pressed, rolled over or selected.
 */
public class ToolbarButton extends LocalizedButton {
	private static final long serialVersionUID = 1L;

	/** @param key the text's key, or null for an icon alone. */
	public ToolbarButton(Icon icon, String key) {
		// A null key gives no LocalizedString, so the button shows only its icon.
		super(key == null ? null : new LocalizedString.Basic(key), icon);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}

	@Override
	protected void paintComponent(Graphics g0) {
		if (getModel().isPressed() || getModel().isSelected() || getModel().isRollover()) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Pressed or selected draws the darker controlShadow; rollover alone falls back to
			// control. Painting on a copy of the Graphics keeps the antialiasing hint out of the
			// icon and text that super draws afterwards, on top of this background.
			g.setColor(UIManager.getColor("controlShadow"));
			if (!getModel().isPressed() && !getModel().isSelected())
				g.setColor(UIManager.getColor("control"));
			g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g.dispose();
		}
		super.paintComponent(g0);
	}
}
