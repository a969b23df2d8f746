/*
 * The look and mouse handling of an FRTimeline. Times map to x as PAD plus seconds times
 * getPixelsPerSecond, and getTime maps back. paint, getNodeAt and the mouse handler all use that
 * mapping, so a drawn box is exactly what a click there hits. The frames row comes from the
 * animation's canvas group, with one row per audio track below it. A press on the ruler scrubs
 * through the window's controller, and a press elsewhere selects. installUI stores the timeline,
 * which everything else reads.
 */
package com.t4l.frames;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Draws an FRTimeline: a ruler of seconds, a row of frames, a row per sound track and the play
 * head. Clicking a frame or a sound selects it (shift adds to the selection); clicking or dragging
 * on the ruler moves the play head.
 */
public class FRTimelineUI extends ComponentUI {
	/**
	 * Heights in pixels of the ruler, the frames row and each track row, plus the padding at each
	 * side.
	 */
	static final int RULER = 16, FRAMES = 36, TRACK = 18, PAD = 8;
	static final Color FRAME_COLOR = new Color(0xdfe8f5), TRANSITION_COLOR = new Color(0xf5e6c8),
			SOUND_COLOR = new Color(0xc9e7c0), SELECTED = new Color(0x3875d7), HEAD = new Color(0xd03030);
	static final DecimalFormat TIME_FORMAT = new DecimalFormat("0.0");

	private boolean paintingThumbTime = true;
	private FRTimeline timeline;
	private final MouseAdapter mouse = new MouseAdapter() {
		// Set on press; drags scrub only when the press began on the ruler, so dragging from a
		// frame never moves the play head.
		boolean scrubbing;

		public void mousePressed(MouseEvent e) {
			scrubbing = e.getY() < RULER;
			if (scrubbing) {
				scrub(e);
				return;
			}
			select(e);
		}

		public void mouseDragged(MouseEvent e) {
			if (scrubbing) scrub(e);
		}

		void scrub(MouseEvent e) {
			// The play head moves through the controller's goToTime, not by calling
			// setSelectedTime here.
			timeline.window.controller.goToTime(getTime(e.getX()));
		}
	};

	public void installUI(JComponent c) {
		timeline = (FRTimeline) c;
		c.addMouseListener(mouse);
		c.addMouseMotionListener(mouse);
		// Opaque, since paint fills the whole background itself.
		c.setOpaque(true);
		c.setBackground(Color.white);
	}

	public void uninstallUI(JComponent c) {
		c.removeMouseListener(mouse);
		c.removeMouseMotionListener(mouse);
	}

	/** Whether the play head shows its time; off during playback. */
	public void setPaintingThumbTime(boolean b) {
		if (paintingThumbTime == b) return;
		paintingThumbTime = b;
		if (timeline != null) timeline.repaint();
	}

	public Dimension getPreferredSize(JComponent c) {
		VisualTreeAnimation anim = ((FRTimeline) c).window.getAnimation();
		int tracks = anim == null ? 1 : Math.max(1, anim.getAudioTrackCount());
		// Two tracks give 16 + 36 + 36 + 4 = 92 pixels; no animation or no tracks still reserves
		// one row, giving 74.
		return new Dimension(400, RULER + FRAMES + tracks * TRACK + 4);
	}

	double getPixelsPerSecond() {
		// The duration is floored at 1 so an empty animation does not divide by zero; width 416
		// with 10 s gives (416 - 16) / 10 = 40 pixels per second, never less than 1.
		double d = Math.max(1, timeline.getDuration());
		return Math.max(1, (timeline.getWidth() - 2 * PAD) / d);
	}

	public double getTime(int x) {
		// The inverse of getX, clamped to the animation: at 40 pixels per second, x = 208 gives 5
		// s and x = 0 gives 0.
		return Math.max(0, Math.min(timeline.getDuration(), (x - PAD) / getPixelsPerSecond()));
	}

	int getX(double t) {
		// At 40 pixels per second, 5 s gives 8 + 200 = 208.
		return PAD + (int) Math.round(t * getPixelsPerSecond());
	}

	/** The frame or sound drawn at a point, or null. */
	public DocumentNode getNodeAt(int x, int y) {
		VisualTreeAnimation anim = timeline.window.getAnimation();
		if (anim == null) return null;
		double t = getTime(x);
		if (y >= RULER && y < RULER + FRAMES) {
			VisualCanvasGroup g = anim.getVisualCanvasGroup();
			return g == null ? null : g.getCanvasAtTime(t);
		}
		// y from 52 to 69 is track 0 and 70 to 87 is track 1.
		int track = (y - RULER - FRAMES) / TRACK;
		// Rejects the ruler, where the division above would misplace the point, and rows past the
		// last track.
		if (y < RULER + FRAMES || track >= anim.getAudioTrackCount()) return null;
		for (DocumentNode n : anim.getAudioTrack(track).getChildArray()) {
			if (n instanceof AudioEntry) {
				AudioEntry a = (AudioEntry) n;
				// Both ends count, and where entries overlap the first in child order wins.
				if (t >= a.getStartTime() && t <= a.getStartTime() + a.getDuration()) return a;
			}
		}
		return null;
	}

	void select(MouseEvent e) {
		DocumentNode n = getNodeAt(e.getX(), e.getY());
		SelectionModel sm = timeline.window.getSelectionModel();
		if (n == null || sm == null) return;
		List<DocumentNode> sel = new ArrayList<DocumentNode>();
		// With shift the click toggles n in the current selection; without it the selection
		// becomes just n.
		if (e.isShiftDown()) sel.addAll(Arrays.asList(sm.getSelection()));
		if (sel.contains(n)) sel.remove(n); else sel.add(n);
		sm.setSelection(sel.toArray(new DocumentNode[sel.size()]));
		// A plain click on a frame also moves the play head to that frame's start; shift-clicks
		// and sounds leave it.
		if (n instanceof VisualCanvas && !e.isShiftDown()) {
			VisualCanvasGroup g = timeline.window.getVisualRoot();
			timeline.window.controller.goToTime(g.getStartTimeOfCanvas((VisualCanvas) n));
		}
		timeline.repaint();
	}

	public void paint(Graphics g0, JComponent c) {
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c.getBackground());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		VisualTreeAnimation anim = timeline.window.getAnimation();
		if (anim == null) return;
		List<DocumentNode> selection = timeline.window.getSelectionModel() == null ? new ArrayList<DocumentNode>()
				: Arrays.asList(timeline.window.getSelectionModel().getSelection());
		// Labels use a 9-point version of the component's font, or Dialog when it has none.
		Font small = c.getFont() == null ? new Font("Dialog", Font.PLAIN, 9) : c.getFont().deriveFont(9f);
		g.setFont(small);
		double duration = timeline.getDuration();
		g.setColor(Color.gray);
		// Below 15 pixels per second only every fifth second gets a tick and label, so the labels
		// do not run together.
		int step = getPixelsPerSecond() < 15 ? 5 : 1;
		// Ticks run up to the duration: 12.5 s with a step of 5 draws 0, 5 and 10.
		for (int s = 0; s <= duration; s += step) {
			int x = getX(s);
			g.drawLine(x, RULER - 5, x, RULER);
			g.drawString(Integer.toString(s), x + 2, RULER - 5);
		}
		VisualCanvasGroup group = anim.getVisualCanvasGroup();
		if (group != null) {
			VisualCanvas[] all = group.getAllCanvases();
			int number = 0;
			for (int i = 0; i < all.length; i++) {
				// Counted before drawing and only for frames, so frames are numbered 1, 2, 3 with
				// transitions skipped.
				if (!(all[i] instanceof TransitionCanvas)) number++;
				double start = group.getStartTimeOfCanvas(all[i]);
				// At least 2 pixels wide, so very short canvases stay visible and clickable.
				Rectangle r = new Rectangle(getX(start), RULER + 2, Math.max(2, getX(start + all[i].getDuration()) - getX(start)), FRAMES - 4);
				g.setColor(all[i] instanceof TransitionCanvas ? TRANSITION_COLOR : FRAME_COLOR);
				g.fill(r);
				g.setColor(selection.contains(all[i]) ? SELECTED : Color.gray);
				g.draw(r);
				// Numbers are drawn only in boxes wider than 14 pixels.
				if (r.width > 14 && !(all[i] instanceof TransitionCanvas)) {
					g.setColor(Color.darkGray);
					g.drawString(Integer.toString(number), r.x + 3, r.y + 11);
				}
			}
		}
		for (int t = 0; t < anim.getAudioTrackCount(); t++) {
			AudioTrack track = anim.getAudioTrack(t);
			int y = RULER + FRAMES + t * TRACK;
			g.setColor(new Color(245, 245, 245));
			// A light band marks each track row even where it has no sounds.
			g.fillRect(PAD, y + 1, c.getWidth() - 2 * PAD, TRACK - 2);
			for (DocumentNode n : track.getChildArray()) {
				if (!(n instanceof AudioEntry)) continue;
				AudioEntry a = (AudioEntry) n;
				int x0 = getX(a.getStartTime());
				Rectangle r = new Rectangle(x0, y + 2, Math.max(2, getX(a.getStartTime() + a.getDuration()) - x0), TRACK - 4);
				g.setColor(SOUND_COLOR);
				g.fill(r);
				g.setColor(selection.contains(a) ? SELECTED : Color.gray);
				g.draw(r);
				g.setColor(Color.darkGray);
				if (a.getName() != null) g.drawString(a.getName(), r.x + 3, r.y + 10);
			}
		}
		int x = getX(timeline.getSelectedTime());
		g.setColor(HEAD);
		g.drawLine(x, 0, x, c.getHeight());
		// A triangle 10 pixels wide and 7 tall caps the play head at the top.
		g.fillPolygon(new int[] { x - 5, x + 5, x }, new int[] { 0, 0, 7 }, 3);
		// The time, with one decimal, sits at the bottom of the frames row.
		if (paintingThumbTime) g.drawString(TIME_FORMAT.format(timeline.getSelectedTime()), x + 4, RULER + FRAMES - 3);
	}
}
