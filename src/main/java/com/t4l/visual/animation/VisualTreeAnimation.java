/*
 * Represents a whole project and maps time to content: frame timing comes from the canvas group,
 * and sounds come from the audio tracks. paint finds the canvas at a time and turns the time into
 * the percent tick canvases are painted with. getDuckingVolumeFunction builds a volume curve from
 * the non-ducking sounds. The inner ExportableAnimation samples that same paint at a fixed rate,
 * so export uses the same time-to-frame mapping.
 */
package com.t4l.visual.animation;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.math.Function;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.StaxDocumentReader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The root of a Frames project ("movie"): child 0 is the VisualCanvasGroup holding the frames in
 * playing order, the children after it are the AudioTracks playing along.
 */
public class VisualTreeAnimation extends DocumentNode {
	private static final long serialVersionUID = 1L;

	/** The size frames are rendered at for playback; Frames sets it from the screen at start. */
	public static Dimension playbackImageSize = new Dimension(640, 480);

	/** Volume of ducking sounds while a non-ducking sound plays. */
	public static final double DUCKED_VOLUME = .3;

	/** Frames per second of the exported movie. */
	public static final int EXPORT_FRAME_RATE = 12;

	public VisualTreeAnimation() {
	}

	public VisualTreeAnimation(VisualCanvasGroup frames) {
		add(frames);
	}

	public VisualTreeAnimation(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(reader, context);
		loadChildren(reader, context, td);
	}

	public String getXMLObjectType() {
		return "movie";
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		DocumentNode n = getChildAt(0);
		// Null when the first child is not a canvas group; getDuration and paint treat that as an
		// empty project.
		return n instanceof VisualCanvasGroup ? (VisualCanvasGroup) n : null;
	}

	public int getAudioTrackCount() {
		int n = 0;
		for (DocumentNode c : getChildArray())
			if (c instanceof AudioTrack) n++;
		return n;
	}

	public AudioTrack getAudioTrack(int index) {
		for (DocumentNode c : getChildArray()) {
			// Counts down only over audio tracks, so other children between them do not shift the
			// index.
			if (c instanceof AudioTrack && index-- == 0) return (AudioTrack) c;
		}
		throw new IndexOutOfBoundsException("track " + index);
	}

	/** Every sound on the audio tracks. */
	public AudioEntry[] getAudioEntries() {
		List<AudioEntry> list = new ArrayList<AudioEntry>();
		for (int t = 0; t < getAudioTrackCount(); t++) {
			for (DocumentNode n : getAudioTrack(t).getChildArray())
				if (n instanceof AudioEntry) list.add((AudioEntry) n);
		}
		return list.toArray(new AudioEntry[list.size()]);
	}

	/** The length of the frames, in seconds. */
	public double getDuration() {
		VisualCanvasGroup g = getVisualCanvasGroup();
		if (g == null) return 0;
		VisualCanvas[] all = g.getAllCanvases();
		if (all.length == 0) return 0;
		VisualCanvas last = all[all.length - 1];
		// The project lasts until the last canvas ends. Example: a last canvas starting at 8 s and
		// lasting 2 s gives 10 s.
		return g.getStartTimeOfCanvas(last) + last.getDuration();
	}

	/**
	 * The volume ducking sounds are scaled by at each time: DUCKED_VOLUME while any sound that is
	 * not itself ducking plays, 1 otherwise.
	 */
	public Function getDuckingVolumeFunction() {
		final List<double[]> spans = new ArrayList<double[]>();
		for (AudioEntry e : getAudioEntries()) {
			// Each non-ducking sound adds a half-open span captured now. Example: one starting at
			// 2 s and lasting 3 s ducks from 2 up to, but not including, 5.
			if (!e.isDucking()) spans.add(new double[] { e.getStartTime(), e.getStartTime() + e.getDuration() });
		}
		return new Function() {
			public double evaluate(double x) {
				for (double[] s : spans)
					if (x >= s[0] && x < s[1]) return DUCKED_VOLUME;
				return 1;
			}
		};
	}

	/**
	 * Paints the frame showing at a time, its own animations advanced to the time within it.
	 * Returns the canvas painted, or null if there is none.
	 */
	public VisualCanvas paint(Graphics2D g, double time) {
		VisualCanvasGroup group = getVisualCanvasGroup();
		if (group == null) return null;
		VisualCanvas c = group.getCanvasAtTime(time);
		if (c == null) return null;
		// Ticks are percents of the canvas's duration, as the renderers read them.
		double d = c.getDuration();
		// Example: a canvas starting at 4 s and lasting 2 s, painted at 5 s, gets tick 50. Later
		// times clamp to 100, and a zero-length canvas always gets 100.
		float tick = d > 0 ? (float) Math.max(0, Math.min(100, 100 * (time - group.getStartTimeOfCanvas(c)) / d)) : 100;
		c.paint(tick, g, false);
		return c;
	}

	/** This project as a movie for the exporters: frames at EXPORT_FRAME_RATE, with its sounds. */
	public class ExportableAnimation extends AbstractAnimation implements BricAwareAnimation {
		public String getName() {
			String name = VisualTreeAnimation.this.getName();
			if (name == null && getVisualCanvasGroup() != null) name = getVisualCanvasGroup().getName();
			return name == null ? "Untitled" : name;
		}

		public int getWidth() {
			return getVisualCanvasGroup().getWidth();
		}

		public int getHeight() {
			return getVisualCanvasGroup().getHeight();
		}

		public int getFrameCount() {
			// Example: 2.55 seconds of frames gives ceil(30.6) = 31 export frames; an empty
			// project still exports one.
			return Math.max(1, (int) Math.ceil(getDuration() * EXPORT_FRAME_RATE));
		}

		/** Frame lengths are rounded so their running sum stays on the real time line. */
		public int getFrameLength(int frameIndex, int timeScale) {
			// Example: with a time scale of 1000, frames 0, 1 and 2 last 83, 84 and 83, summing to
			// 250, exactly a quarter second.
			long start = Math.round(frameIndex * (double) timeScale / EXPORT_FRAME_RATE);
			long end = Math.round((frameIndex + 1) * (double) timeScale / EXPORT_FRAME_RATE);
			return (int) (end - start);
		}

		public double getLength() {
			// Because the frame count is rounded up, this can be slightly longer than getDuration.
			return getFrameCount() / (double) EXPORT_FRAME_RATE;
		}

		public void paint(Graphics2D g, int frameIndex) {
			// Cleared to white over the group's full size first, since the project paint draws
			// only the canvas at that time, or nothing when there is none.
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			VisualTreeAnimation.this.paint(g, frameIndex / (double) EXPORT_FRAME_RATE);
		}

		public AudioEntry[] getAudioEntries() {
			return VisualTreeAnimation.this.getAudioEntries();
		}
	}
}
