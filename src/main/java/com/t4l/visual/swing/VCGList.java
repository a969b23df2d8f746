/*
 * Shows a canvas group's frames as a one-row, horizontally scrolling list of cached thumbnails and
 * keeps its selection in step with a SelectionModel in both directions. An adjusting counter stops
 * echoes: while the list is refilled or synced from the model, list events are ignored, and while
 * the list pushes to the model, the sync back is skipped. After each selection change the sound
 * bar is rebuilt from the audio entries that start within the selected frames.
 */
package com.t4l.visual.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame list: the canvases of a VisualCanvasGroup as numbered thumbnails in a row, kept in
 * step with a SelectionModel both ways, plus play buttons for the sounds of the selected frames.
 */
public class VCGList extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Thumbnail height in pixels; widths follow each canvas's aspect ratio.
	 */
	static final int THUMB_HEIGHT = 54;

	/** A button playing one sound; stopAllPlayback stops every one of them. */
	public static class AudioButton extends JButton {
		private static final long serialVersionUID = 1L;
		/**
		 * Shared by all buttons and changed from playback threads; Vector synchronizes each call.
		 */
		static final List<AudioButton> playing = new Vector<AudioButton>();
		final AudioEntry entry;

		public AudioButton(AudioEntry entry) {
			super(entry.getName() == null ? "\u266a" : "\u266a " + entry.getName());
			this.entry = entry;
			setFocusable(false);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A press on a button that is still playing stops it instead of restarting.
					if (playing.contains(AudioButton.this)) stop(); else play();
				}
			});
		}

		public void play() {
			// Only one sound plays at a time: starting one stops all others first.
			stopAllPlayback();
			playing.add(this);
			Thread t = new Thread("AudioButton") {
				public void run() {
					try {
						// The second argument is now minus the entry's start time in milliseconds;
						// a start of 2.5 seconds gives now minus 2500.
						AudioUtilities.play(entry, System.currentTimeMillis() - (long) (1000 * entry.getStartTime()), false);
					} finally {
						// The finally removes the button when playback ends or throws, so a later
						// press plays rather than stops.
						playing.remove(AudioButton.this);
					}
				}
			};
			t.start();
		}

		public void stop() {
			playing.remove(this);
			AudioUtilities.stop(entry);
		}

		public static void stopAllPlayback() {
			// Iterates a snapshot, because stop removes from the list being walked.
			for (AudioButton b : playing.toArray(new AudioButton[0]))
				b.stop();
		}
	}

	final DefaultListModel<VisualCanvas> model = new DefaultListModel<VisualCanvas>();
	final JList<VisualCanvas> list = new JList<VisualCanvas>(model);
	final JPanel soundButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	/**
	 * Weak keys let thumbnails of canvases no longer referenced elsewhere be dropped; refresh
	 * clears them all anyway.
	 */
	final Map<VisualCanvas, Image> thumbnails = new WeakHashMap<VisualCanvas, Image>();
	VisualCanvasGroup group;
	SelectionModel selectionModel;
	/**
	 * Above zero while this class itself changes the list or pushes to the model; both sync paths
	 * return early then.
	 */
	private int adjusting = 0;

	final SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel sm, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// Deferred with invokeLater, so the list is synced on the Swing event thread after the
			// model's change has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateSelection();
				}
			});
		}
	};

	public VCGList() {
		super(new BorderLayout());
		// Horizontal wrap with one visible row lays the thumbnails out left to right in a single
		// strip.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(1);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.setCellRenderer(new Renderer());
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting > 0 || e.getValueIsAdjusting() || selectionModel == null) return;
				List<VisualCanvas> sel = list.getSelectedValuesList();
				// An empty list selection is never pushed, so the model keeps its last selection
				// when the list is cleared or deselected.
				if (sel.isEmpty()) return;
				// Guards any synchronous path back into updateSelection during the push; the
				// listener's own deferred call runs later and syncs the list to the model's new
				// selection.
				adjusting++;
				try {
					selectionModel.setSelection(sel.toArray(new DocumentNode[sel.size()]));
				} finally {
					adjusting--;
				}
				updateSoundButtons();
			}
		});
		// No vertical scrollbar; the height leaves 40 pixels beyond one thumbnail for the label
		// and padding.
		JScrollPane scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setPreferredSize(new Dimension(300, THUMB_HEIGHT + 40));
		add(scroll, BorderLayout.CENTER);
		soundButtons.setOpaque(false);
		add(soundButtons, BorderLayout.SOUTH);
	}

	/** Shows another group and follows another selection model (either may be null). */
	public void setGroup(VisualCanvasGroup g, SelectionModel sm) {
		// A new model gets the listener; the same model passed again isn't added twice.
		if (selectionModel != sm) {
			if (sm != null) sm.addChangeListener(selectionListener);
			selectionModel = sm;
		}
		group = g;
		refresh();
	}

	/** Rereads the frames and redraws their thumbnails. */
	public void refresh() {
		// Thumbnails are dropped first so every frame is redrawn with its current content.
		thumbnails.clear();
		// Clearing and refilling the model fires list selection events; the counter makes the list
		// listener ignore them.
		adjusting++;
		try {
			model.clear();
			if (group != null)
				for (VisualCanvas c : group.getAllCanvases())
					model.addElement(c);
		} finally {
			adjusting--;
		}
		// Runs with the counter back at zero, so the list picks up the model's selection among the
		// new frames.
		updateSelection();
		list.repaint();
	}

	void updateSelection() {
		// Skipped when no model is set or a push from the list is under way.
		if (selectionModel == null || adjusting > 0) return;
		adjusting++;
		try {
			List<Integer> indices = new ArrayList<Integer>();
			for (DocumentNode n : selectionModel.getSelection()) {
				// Selected nodes that aren't frames of this group are skipped; a selected member,
				// for example, gives index -1.
				int i = model.indexOf(n);
				if (i >= 0) indices.add(i);
			}
			int[] array = new int[indices.size()];
			for (int i = 0; i < array.length; i++) array[i] = indices.get(i);
			// If none of the selection is in the list, the list's old selection stays as it was.
			if (array.length > 0) {
				list.setSelectedIndices(array);
				list.ensureIndexIsVisible(array[0]);
			}
		} finally {
			adjusting--;
		}
		updateSoundButtons();
	}

	/** One AudioButton for each sound that starts within a selected frame. */
	void updateSoundButtons() {
		soundButtons.removeAll();
		if (group != null) {
			for (VisualCanvas c : list.getSelectedValuesList()) {
				// A frame covers start up to but not including start plus duration: with start 4
				// and duration 2, sounds at 4 through just under 6 get buttons, and one at 6
				// belongs to the next frame.
				double start = group.getStartTimeOfCanvas(c), end = start + c.getDuration();
				// Sounds are sought two levels under the group's parent, among the children of its
				// children; a group with no parent gets no buttons.
				DocumentNode root = group.getParent();
				if (root == null) continue;
				for (DocumentNode track : root.getChildArray())
					for (DocumentNode n : track.getChildArray())
						if (n instanceof AudioEntry && ((AudioEntry) n).getStartTime() >= start && ((AudioEntry) n).getStartTime() < end)
							soundButtons.add(new AudioButton((AudioEntry) n));
			}
		}
		// Children were swapped after layout, so the bar is laid out and painted again.
		soundButtons.revalidate();
		soundButtons.repaint();
	}

	Image getThumbnail(VisualCanvas c) {
		Image img = thumbnails.get(c);
		if (img != null) return img;
		// The scale fits the canvas to the thumbnail height, with Math.max guarding a zero height;
		// a 640x480 canvas gives scale 0.1125 and width 72.
		double scale = THUMB_HEIGHT / (double) Math.max(1, c.getHeight());
		int w = Math.max(1, (int) (c.getWidth() * scale));
		// Opaque RGB, filled white first so transparent content shows on white.
		BufferedImage bi = new BufferedImage(w, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, THUMB_HEIGHT);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(scale, scale);
		// A failing canvas paint is printed and the thumbnail kept as drawn so far, so one bad
		// frame doesn't break the list.
		try {
			c.paint(g, false);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		g.dispose();
		// A fresh, unscaled graphics draws the border in thumbnail pixels, just inside the edge.
		g = bi.createGraphics();
		g.setColor(Color.gray);
		g.drawRect(0, 0, w - 1, THUMB_HEIGHT - 1);
		g.dispose();
		// Cached until refresh or until the canvas is collected.
		thumbnails.put(c, bi);
		return bi;
	}

	class Renderer extends JLabel implements ListCellRenderer<VisualCanvas> {
		private static final long serialVersionUID = 1L;

		Renderer() {
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList<? extends VisualCanvas> l, VisualCanvas c, int index, boolean selected, boolean focus) {
			setIcon(new ImageIcon(getThumbnail(c)));
			// Frame numbers skip transition canvases: for a frame, a transition and a frame, the
			// labels are 1, the transition mark and 2. Counting from the start makes each cell
			// cost time in proportion to its index.
			int number = 0;
			for (int i = 0; i <= index; i++)
				if (!(model.get(i) instanceof TransitionCanvas)) number++;
			setText(c instanceof TransitionCanvas ? "\u2194" : Integer.toString(number));
			// Selected cells use the selection colour with white text.
			setBackground(selected ? new Color(0x3875d7) : l.getBackground());
			setForeground(selected ? Color.white : Color.darkGray);
			setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
			return this;
		}
	}
}
