// A plain stand-in for the capture camera these machines lack: it "captures" generated pictures,
// a moving pattern that changes with every frame, so successive captures differ.
package standin.camera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** A video camera: open it, take pictures from it, close it. */
public class Camera {
	private static Camera defaultCamera;

	private final Dimension size;
	private boolean open;
	private long frameNumber;
	private long openedAt;

	public Camera(int width, int height) {
		size = new Dimension(width, height);
	}

	/** The camera capture mode uses; the stand-in is always present. */
	public static synchronized Camera getDefault() {
		if (defaultCamera == null) defaultCamera = new Camera(640, 480);
		return defaultCamera;
	}

	public synchronized void open() {
		if (!open) openedAt = System.currentTimeMillis();
		open = true;
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		open = false;
	}

	/** The current picture; throws IllegalStateException while the camera is closed. */
	public synchronized BufferedImage getImage() {
		if (!open) throw new IllegalStateException("The camera is not open.");
		frameNumber++;
		double t = (System.currentTimeMillis() - openedAt) / 1000.0 + frameNumber * .15;
		int w = size.width, h = size.height;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (float) ((t / 10) % 1);
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, .5f, .9f), w, h, Color.getHSBColor((hue + .3f) % 1, .6f, .6f)));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 255, 255, 60));
		for (int x = (int) (t * 40 % 40) - 40; x < w; x += 40)
			g.drawLine(x, 0, x, h);
		int r = h / 6;
		int cx = (int) (w / 2 + Math.cos(t) * w / 3), cy = (int) (h / 2 + Math.sin(t * 1.3) * h / 3);
		g.setColor(Color.yellow);
		g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
		g.setColor(Color.darkGray);
		g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
		g.setFont(new Font("Dialog", Font.BOLD, h / 12));
		g.setColor(Color.white);
		g.drawString("#" + frameNumber, 12, h - 12);
		g.dispose();
		return img;
	}
}
