package com.t4l.swing;

import com.t4l.io.IFileChooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/** A file chooser accessory previewing the selected picture. */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/** The width of the preview. */
	public static int width = 160;

	private BufferedImage image;

	/** Follows the chooser's selection (when it is a Swing chooser). */
	public JFileChooserImagePreview(IFileChooser chooser) {
		setPreferredSize(new Dimension(width, width));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		if (chooser instanceof JFileChooser)
			((JFileChooser) chooser).addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		File f = (File) e.getNewValue();
		image = null;
		try {
			// The file is loaded only if it is a regular file under 50,000,000 bytes; anything
			// else leaves the preview blank.
			if (f != null && f.isFile() && f.length() < 50000000)
				image = ImageIO.read(f);
		} catch (Exception ex) {
			// not a picture: nothing is shown
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image == null)
			return;
		int w = getWidth() - 10, h = getHeight() - 10;
		// The scale never goes above 1, so small pictures are not enlarged. A 300 by 150 picture
		// in a 150 by 150 area gives k = 0.5 and a 150 by 75 picture, drawn 37 pixels down from
		// the margin.
		double k = Math.min(1, Math.min(w / (double) image.getWidth(), h / (double) image.getHeight()));
		int iw = (int) (image.getWidth() * k), ih = (int) (image.getHeight() * k);
		g.drawImage(image, 5 + (w - iw) / 2, 5 + (h - ih) / 2, iw, ih, null);
	}
}
