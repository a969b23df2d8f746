/* A small replacement for outside code (com.bric, no registry serves it), written from its callers:
 * a preview of printed pages. */
package com.bric.print.swing;

import com.bric.awt.Paintable;
import com.bric.print.PrintLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Shows one page of a PrintLayout filled with tiles, with optional buttons to step through the pages. */
public class PrintLayoutPreviewPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final PrintLayout layout;
	private Paintable[] paintables = new Paintable[0];
	private int pageIndex = 0;
	private final JButton prev = new JButton("<"), next = new JButton(">");
	private final JLabel pageLabel = new JLabel();
	private final JPanel navigation = new JPanel(new FlowLayout());

	private final JComponent page = new JComponent() {
		private static final long serialVersionUID = 1L;
		@Override
		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D)g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			double w = layout.getPageWidth(), h = layout.getPageHeight();
			double scale = Math.min((getWidth()-8)/w, (getHeight()-8)/h);
			if (scale <= 0) return;
			g.translate((getWidth()-w*scale)/2, (getHeight()-h*scale)/2);
			g.setColor(new Color(0, 0, 0, 40));
			g.fill(new Rectangle2D.Double(3, 3, w*scale, h*scale));
			g.setColor(Color.white);
			g.fill(new Rectangle2D.Double(0, 0, w*scale, h*scale));
			g.setColor(Color.gray);
			g.draw(new Rectangle2D.Double(0, 0, w*scale, h*scale));
			g.scale(scale, scale);
			layout.paint(g, w, h, paintables, pageIndex);
			g.dispose();
		}
	};

	public PrintLayoutPreviewPanel(PrintLayout layout) {
		super(new BorderLayout());
		this.layout = layout;
		setOpaque(false);
		page.setPreferredSize(new Dimension(220, 220));
		add(page, BorderLayout.CENTER);
		navigation.setOpaque(false);
		navigation.add(prev);
		navigation.add(pageLabel);
		navigation.add(next);
		add(navigation, BorderLayout.SOUTH);
		prev.addActionListener(e -> setPageIndex(pageIndex-1));
		next.addActionListener(e -> setPageIndex(pageIndex+1));
		updateNavigation();
	}

	public void setPaintables(Paintable[] paintables) {
		this.paintables = paintables == null ? new Paintable[0] : paintables.clone();
		setPageIndex(pageIndex);
	}

	public void setNavigationControlsVisible(boolean b) {
		navigation.setVisible(b);
	}

	private void setPageIndex(int i) {
		pageIndex = Math.max(0, Math.min(i, layout.getPageCount(paintables)-1));
		updateNavigation();
		repaint();
	}

	private void updateNavigation() {
		int count = Math.max(1, layout.getPageCount(paintables));
		pageLabel.setText((pageIndex+1)+" / "+count);
		prev.setEnabled(pageIndex > 0);
		next.setEnabled(pageIndex < count-1);
	}
}
