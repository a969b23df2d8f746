/*
 * Wraps a visual canvas panel in a border-layout panel, placing it in the center so it fills the
 * whole area.
 */
package com.t4l.doc.swing;

import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** The panel in which one page (slide) is edited: its canvas panel. */
public class EditingPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Protected so subclasses can reach the canvas they wrap.
	 */
	protected final VisualCanvasPanel canvasPanel;

	public EditingPanel(VisualCanvasPanel canvasPanel) {
		super(new BorderLayout());
		this.canvasPanel = canvasPanel;
		add(canvasPanel, BorderLayout.CENTER);
	}
}
