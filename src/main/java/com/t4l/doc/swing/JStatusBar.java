/*
 * A panel holding a single label, with a one-pixel top line in the look and feel's controlShadow
 * color and padding around the text.
 */
package com.t4l.doc.swing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** The strip along the bottom of a window that shows a line of status. */
public class JStatusBar extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as a single space so the label keeps the height of a text line while empty.
	 */
	final JLabel label = new JLabel(" ");

	public JStatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("controlShadow")),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		add(label, BorderLayout.CENTER);
	}
}
