/*
 * Models a chapter as a tree node whose canvases, including those inside nested chapters, form one
 * flat play order. Every query rebuilds that order with getAllCanvases, which walks the children
 * depth-first. Indexes, start times and the total duration are all derived from the canvases' own
 * durations. Two readers build the tree, one from a streaming reader and one from the older tag
 * form, and both clear the dirty flag last so that loading does not count as an edit. No list is
 * cached, so each query costs a full walk of the subtree.
 */
package com.t4l.visual;

import com.t4l.audio.AudioEntry;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A sequence of canvases (a chapter or scene), possibly holding nested scenes and sounds. The
 * canvases play one after another, each for its duration.
 */
public class VisualCanvasGroup extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public VisualCanvasGroup() {
	}

	/** A group of one empty canvas of this size. */
	public VisualCanvasGroup(float width, float height) {
		add(new VisualCanvas(width, height));
		// Called after add so that the new group reports no unsaved change.
		setDirty(false);
	}

	/**
	 * Reads a group. A thumbnail size, when given, is kept for the canvases' previews;
	 * membersOnly is unused by chapters, which hold canvases.
	 */
	public VisualCanvasGroup(StaxDocumentReader reader, DocumentNodeParseContext context, Dimension thumbnailSize,
			boolean membersOnly, TaskDescription td) {
		// Reads the values and then the children from the same reader position.
		loadKeys(reader, context);
		loadChildren(reader, context, td);
		// The size is stored as a transient value rather than among the document's saved values.
		if (thumbnailSize != null)
			setTransientValue("thumbnail size", thumbnailSize, true);
		setDirty(false);
	}

	public VisualCanvasGroup(XMLTag tag, Map<String, URL> resources, Dimension thumbnailSize, boolean membersOnly,
			TaskDescription td, Object unused) {
		loadKeys(tag, resources);
		for (XMLTag child : tag.getTags(NODE_ELEMENT)) {
			// Each child names its type either in a nested type tag or, when that tag is absent,
			// in a type attribute. Chapter is matched ignoring case, transitionCanvas is matched
			// exactly, and anything else is read as a plain canvas.
			XMLTag type = child.getTag("type");
			String t = type == null ? child.getAttribute("type") : type.getValue();
			if ("chapter".equalsIgnoreCase(t))
				add(new VisualCanvasGroup(child, resources, thumbnailSize, membersOnly, td, null));
			else if ("transitionCanvas".equals(t))
				add(new TransitionCanvas(child, resources, td));
			else
				add(new VisualCanvas(child, resources, td));
		}
		setDirty(false);
	}

	@Override
	public String getXMLObjectType() {
		return "chapter";
	}

	/** Every canvas in play order, those in nested scenes included. */
	public VisualCanvas[] getAllCanvases() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		collect(this, list);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	/**
	 * Works depth-first, so a nested group's canvases go where the group sits: children [A,
	 * group[B, C], D] yield A, B, C, D. Children that are neither canvases nor groups, such as
	 * sounds, are skipped.
	 */
	private static void collect(DocumentNode n, List<VisualCanvas> list) {
		for (DocumentNode child : n.getChildArray()) {
			if (child instanceof VisualCanvas)
				list.add((VisualCanvas) child);
			else if (child instanceof VisualCanvasGroup)
				collect(child, list);
		}
	}

	public int getCanvasCount() {
		return getAllCanvases().length;
	}

	/** The canvas at this place in play order, or null. */
	public VisualCanvas getCanvas(int index) {
		VisualCanvas[] all = getAllCanvases();
		// Negative indexes and indexes at or past the count both give null.
		return index >= 0 && index < all.length ? all[index] : null;
	}

	public int getIndexOfCanvas(VisualCanvas c) {
		VisualCanvas[] all = getAllCanvases();
		for (int a = 0; a < all.length; a++) {
			// Compares by identity, so an equal but distinct canvas is not found.
			if (all[a] == c)
				return a;
		}
		return -1;
	}

	/** When the canvas starts playing, in seconds. */
	public double getStartTimeOfCanvas(VisualCanvas c) {
		// Sums the durations of the canvases before c: with durations 2, 3 and 4, the third canvas
		// starts at 5. A canvas that is not in the group gets the total duration.
		double t = 0;
		for (VisualCanvas v : getAllCanvases()) {
			if (v == c)
				return t;
			t += v.getDuration();
		}
		return t;
	}

	public double getDuration() {
		double t = 0;
		for (VisualCanvas v : getAllCanvases())
			t += v.getDuration();
		return t;
	}

	/** The canvas showing at this time (the last one past the end), or null when empty. */
	public VisualCanvas getCanvasAtTime(double time) {
		VisualCanvas[] all = getAllCanvases();
		double t = 0;
		for (VisualCanvas v : all) {
			t += v.getDuration();
			// The strict comparison puts a time that falls on a boundary in the next canvas: with
			// durations 2 and 3, time 2 gives the second canvas. Negative times give the first
			// canvas, and a zero-length canvas is never chosen here.
			if (time < t)
				return v;
		}
		return all.length == 0 ? null : all[all.length - 1];
	}

	/** The sounds placed in this scene. */
	public AudioEntry[] getSoundsInsideScene() {
		List<AudioEntry> list = new ArrayList<AudioEntry>();
		// Uses getDescendants, so sounds inside nested chapters and canvases are found as well.
		for (DocumentNode n : getDescendants()) {
			if (n instanceof AudioEntry)
				list.add((AudioEntry) n);
		}
		return list.toArray(new AudioEntry[list.size()]);
	}

	/** The width of the first canvas. */
	public int getWidth() {
		// An empty group reports 0, and so does getHeight.
		VisualCanvas c = getCanvas(0);
		return c == null ? 0 : c.getWidth();
	}

	public int getHeight() {
		VisualCanvas c = getCanvas(0);
		return c == null ? 0 : c.getHeight();
	}
}
