/*
 * A transparent tab panel holding one label whose text can be changed after creation.
 */
package com.t4l.swing.tabs;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A document tab showing the document's name. */
public class JTab extends JPanel {
	private static final long serialVersionUID = 1L;
	final JLabel label = new JLabel();

	public JTab(String text) {
		super(new BorderLayout());
		// Not opaque, so whatever paints behind the tab shows around the label.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		label.setText(text);
		add(label, BorderLayout.CENTER);
	}

	public void setText(String text) {
		label.setText(text);
		// A new text can change the label's preferred width, so the layout is asked to run again.
		revalidate();
	}
}
