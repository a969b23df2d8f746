/*
 * The canvas panel of a Frames window, choosing one of three paths each time it paints the canvas.
 * Playback draws the animation at the time line's selected time and stamps lastRepaint. Capture
 * mode draws the latest camera picture and the onion skin, which begins at the current frame.
 * Otherwise the canvas is painted normally with the skins of earlier frames over it. A Swing timer
 * refreshes the camera picture while capturing, and full-screen painting runs its own timer and
 * starts the sound tracks.
 */
package com.t4l.frames;

import com.t4l.frames.editor.FROnionSkinEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import standin.camera.Camera;

/**
 * The canvas panel of a Frames window. During playback it paints whatever the time line's time
 * shows (and records when it last did); otherwise it shows the selected frame with the onion skin
 * of the frames before it, or, in capture mode, the camera's picture under that onion skin, where
 * a click captures the picture as a new frame.
 */
public class FRPreview extends VisualCanvasPanel {
	private static final long serialVersionUID = 1L;

	/** When the last playback picture was painted (System.currentTimeMillis()). */
	public volatile long lastRepaint = 0;

	final FRWindow window;
	/**
	 * Written by setCameraShowing and the camera timer, read by paintCanvas; the Swing timer fires
	 * on the event thread.
	 */
	BufferedImage cameraImage;
	/**
	 * Fires every 100 ms, about ten pictures a second; outside capture mode or with the camera
	 * closed it does nothing and the last picture stays.
	 */
	final Timer cameraTimer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Camera camera = Camera.getDefault();
			if (!window.isCaptureMode() || !camera.isOpen()) return;
			cameraImage = camera.getImage();
			contentPanel.repaint();
		}
	});

	public FRPreview(FRWindow window) {
		super(window);
		this.window = window;
		contentPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A click captures a frame only in capture mode and not while a time lapse runs.
				if (FRPreview.this.window.isCaptureMode() && !FRPreview.this.window.isDoingTimeLapse())
					FRPreview.this.window.captureFrame();
			}
		});
	}

	/** Starts or stops showing the camera. */
	void setCameraShowing(boolean b) {
		Camera camera = Camera.getDefault();
		if (b) {
			// The camera opens before the first picture is read, so a picture can show straight
			// away.
			camera.open();
			cameraImage = camera.getImage();
			cameraTimer.start();
		} else {
			// The timer stops before the camera closes; clearing cameraImage sends paintCanvas
			// back to the normal canvas.
			cameraTimer.stop();
			camera.close();
			cameraImage = null;
		}
		contentPanel.repaint();
	}

	/** The picture the camera shows now, or null when it is off. */
	public BufferedImage getCameraImage() {
		return cameraImage;
	}

	protected boolean isShowingNodes() {
		return window.nodeHandlesItem.isSelected();
	}

	protected boolean isShowingFillHandles() {
		return window.fillHandlesItem.isSelected();
	}

	protected boolean isInteractive() {
		return !window.isCaptureMode();
	}

	protected void paintCanvas(Graphics2D g) {
		VisualTreeAnimation anim = window.getAnimation();
		if (getMode() == PLAYBACK_MODE && anim != null) {
			// The time is taken before painting, so lastRepaint marks when this picture began.
			long now = System.currentTimeMillis();
			anim.paint(g, window.timeline.getSelectedTime());
			lastRepaint = now;
			return;
		}
		VisualCanvas c = getCanvas();
		// Without a camera picture yet, or without a canvas, capture mode falls through to normal
		// painting.
		if (window.isCaptureMode() && cameraImage != null && c != null) {
			// The picture is stretched to the canvas size whatever its own aspect ratio.
			g.drawImage(cameraImage, 0, 0, c.getWidth(), c.getHeight(), null);
			paintOnionSkin(g, c, true);
			return;
		}
		super.paintCanvas(g);
		// In the normal view the skins are painted after the canvas, so earlier frames show on top
		// of the current one.
		if (c != null) paintOnionSkin(g, c, false);
	}

	/**
	 * Paints the members of the frames before c, fainter the further back, over what is painted
	 * already. In capture mode c itself is the first skin, as the next frame will follow it.
	 */
	void paintOnionSkin(Graphics2D g, VisualCanvas c, boolean includeCurrent) {
		FROnionSkinEditor editor = window.onionSkinEditor;
		VisualCanvasGroup group = window.getVisualRoot();
		if (editor == null || group == null || !editor.isOnionSkinActive()) return;
		List<VisualCanvas> all = new ArrayList<VisualCanvas>();
		// Transition canvases are left out so indexes count frames only.
		for (VisualCanvas f : group.getAllCanvases())
			if (!(f instanceof TransitionCanvas)) all.add(f);
		int index = all.indexOf(c);
		if (index < 0) return;
		// Moving the index up one makes k = 1 reach c itself; c at index 4 with depth 2 then skins
		// frames 3 and 4 instead of 2 and 3.
		if (includeCurrent) index++;
		int depth = editor.getSkinDepth();
		Composite old = g.getComposite();
		for (int k = depth; k >= 1; k--) {
			int i = index - k;
			// Near the start there are fewer frames than depth, and the missing ones are skipped.
			if (i < 0) continue;
			// With depth 3, k = 3, 2, 1 gives alpha 0.15, 0.30 and 0.45, so the nearest frame is
			// the strongest; a depth of 0 never enters the loop.
			float alpha = .45f * (depth - k + 1) / depth;
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			for (DocumentNode n : all.get(i).getChildArray())
				if (n instanceof VisualMember) ((VisualMember) n).paint(g, false);
		}
		// The caller's composite is restored so later painting is not faded.
		g.setComposite(old);
	}

	protected void paintSelection(Graphics2D g, AffineTransform t) {
		// No selection outlines are drawn in capture mode.
		if (!window.isCaptureMode()) super.paintSelection(g, t);
	}

	/** Plays the whole animation, sounds included, from the start until the window closes. */
	protected void paintFullScreen(Graphics2D g, VisualCanvas c, final JComponent comp) {
		final VisualTreeAnimation anim = window.getAnimation();
		if (anim == null) {
			super.paintFullScreen(g, c, comp);
			return;
		}
		// The start time is kept on comp as a client property, so only the first paint starts the
		// sounds and the timer and later paints reuse that time.
		Long start = (Long) comp.getClientProperty("FRPreview.start");
		if (start == null) {
			start = System.currentTimeMillis();
			comp.putClientProperty("FRPreview.start", start);
			for (int a = 0; a < anim.getAudioTrackCount(); a++)
				anim.getAudioTrack(a).play(start);
			// 40 ms gives 25 repaints a second; once comp stops showing, the timer stops itself
			// and the sounds.
			final Timer timer = new Timer(40, null);
			timer.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!comp.isShowing()) {
						timer.stop();
						for (int a = 0; a < anim.getAudioTrackCount(); a++)
							anim.getAudioTrack(a).stop();
						return;
					}
					comp.repaint();
				}
			});
			timer.start();
		}
		// Clamped to the duration, so the last picture stays after the end: 12.3 s into a 10 s
		// animation paints time 10.
		double t = Math.min(anim.getDuration(), (System.currentTimeMillis() - start) / 1000.0);
		g.setColor(Color.white);
		// Cleared to white on every repaint before the animation is drawn.
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		anim.paint(g, t);
	}
}
