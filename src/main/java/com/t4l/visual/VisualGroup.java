/*
 * Represents members bound into one node that is moved, styled and painted together. When
 * grouping, the Factory picks the most capable group class that all the members allow. When
 * reading, it loads into a plain group and then, if a saved class name is present, hands the
 * values, ID and children to an instance of that class built by reflection. outputXML records the
 * class name for that purpose, and finishReading settles the outline and the dirty state once
 * values and children are in. ungroup reverses grouping by pushing the group's transform and alpha
 * down into each member.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.geom.AffineTransform;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A group of members moved, styled and painted as one. Saved as type "group"; the kind of group
 * (text, fillable, transformable) is kept as a value and restored on reading.
 */
public class VisualGroup extends AbstractVisualGroup {
	private static final long serialVersionUID = 1L;

	/**
	 * Value key under which outputXML stores the concrete class name; a plain VisualGroup stores
	 * null here.
	 */
	private static final String GROUP_CLASS_KEY = "group class";
	private static final String CLIP_ART_KEY = "clip art";

	/** Reads and makes groups. */
	public static final Factory factory = new Factory();

	protected VisualGroup() {
	}

	protected VisualGroup(Object[] members, StaxDocumentReader docReader, DocumentAttributes groupProperties,
			DocumentNodeParseContext context) {
		super(members, docReader, groupProperties, context);
	}

	protected VisualGroup(Object[] members, XMLTag tag, Map<String, URL> resources) {
		super(members, tag, resources);
	}

	/** A copy of g, with copies of its children. */
	protected VisualGroup(VisualGroup g) {
		// Takes g's values and copies of its children, then asks to reuse g's ID.
		assignMember(g, true);
		requestID(g.getID());
		if (HIDE_CHILDREN_OF_GROUPS)
			setHidingChildrenInTreeNodeView(true);
	}

	@Override
	public String getXMLObjectType() {
		return "group";
	}

	/** Clip art is a picture made of shapes: it is styled and transformed as one piece. */
	public boolean isClipArt() {
		return Boolean.TRUE.equals(getValue(CLIP_ART_KEY));
	}

	public void setClipArt(boolean b) {
		setValue(CLIP_ART_KEY, b ? Boolean.TRUE : null);
	}

	public static boolean isClipArt(AbstractVisualGroup g) {
		return g instanceof VisualGroup && ((VisualGroup) g).isClipArt();
	}

	/** A button reacts to the mouse: it has a link or looks for mouse states. */
	public boolean isButton() {
		// True for a link, or for a rollover or pressed look that differs from the default.
		return getLinks().length > 0 || hasModes();
	}

	@Override
	public void setTransform(AffineTransform t) {
		super.setTransform(t);
		// Cached shapes were built under the old transform, so they are cleared after every
		// change.
		clearCachedShapes(false);
	}

	/**
	 * Takes the members out of the group, giving each the group's transform and alpha, and
	 * returns them (the caller puts them where the group was).
	 */
	public VisualMember[] ungroup() {
		// The group's transform and alpha are read once, before any member is taken out.
		AffineTransform t = getTransform();
		float alpha = getAlpha();
		DocumentNode[] children = getChildArray();
		VisualMember[] members = new VisualMember[children.length];
		for (int a = 0; a < children.length; a++) {
			VisualMember m = (VisualMember) children[a];
			remove(m);
			// Each member is unlocked for the change, because transform(t) does nothing on a
			// locked member; its own lock is restored afterwards.
			boolean locked = m.isLocked();
			m.setLocked(false);
			if (!t.isIdentity()) {
				if (m instanceof CanTransform) {
					((CanTransform) m).transform(t);
				} else {
					AffineTransform mt = m.getTransform();
					// preConcatenate applies the group transform after the member's own: a member
					// shifted by 5 inside a group shifted by 10 ends up shifted by 15.
					mt.preConcatenate(t);
					m.setTransform(mt);
				}
			}
			// Alphas multiply: a member at 0.5 in a group at 0.5 ends at 0.25. A fully opaque
			// group leaves the member's alpha as it is.
			if (alpha < 1)
				m.setAlpha(m.getAlpha() * alpha);
			m.setLocked(locked);
			members[a] = m;
		}
		return members;
	}

	/** The selection with every group that is not clip art replaced by its members. */
	public static DocumentNode[] expandNonClipArt(DocumentNode[] selection, boolean recursive) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		expand(selection, recursive, list);
		return list.toArray(new DocumentNode[list.size()]);
	}

	private static void expand(DocumentNode[] nodes, boolean recursive, List<DocumentNode> list) {
		if (nodes == null)
			return;
		for (DocumentNode n : nodes) {
			// Clip art stays as one node. Other groups are opened either one level down or, when
			// recursive, down through every nested non-clip-art group. Null entries are dropped.
			if (n instanceof VisualGroup && !((VisualGroup) n).isClipArt()) {
				if (recursive)
					expand(n.getChildArray(), true, list);
				else
					list.addAll(java.util.Arrays.asList(n.getChildArray()));
			} else if (n != null) {
				list.add(n);
			}
		}
	}

	/** Completes a group whose values and members were just read. */
	protected void finishReading() {
		// The group is unlocked around recalculateOutline and relocked afterwards, so it keeps the
		// lock it was read with.
		boolean locked = isLocked();
		setLocked(false);
		if (HIDE_CHILDREN_OF_GROUPS)
			setHidingChildrenInTreeNodeView(true);
		// The outline is rebuilt only when none was saved and there are members to measure.
		if (getValue(UNTRANSFORMED_OUTLINE_KEY) == null && getChildCount() > 0)
			recalculateOutline();
		setLocked(locked);
		setDirty(false);
	}

	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// Written straight into attributes before the superclass writes the values, so the class
		// travels with the file. A plain group stores null, which removes any old name.
		attributes.put(GROUP_CLASS_KEY, getClass() == VisualGroup.class ? null : getClass().getName());
		super.outputXML(writer, rm);
	}

	/** Reads saved groups and groups members together. */
	public static class Factory {
		/**
		 * Groups the members (which must share a parent, and leave it). Text boxes make a text
		 * group, fillable transformable members a fillable group, transformable members a
		 * transformable group.
		 */
		public VisualGroup create(VisualMember[] members) {
			// Each flag starts true only when there are members and is ANDed for each member, so
			// an empty array makes a plain group. The flags are checked in the order text, fill,
			// transform: members that are all HasText give a text group even if they are also
			// fillable.
			boolean text = members.length > 0, fill = members.length > 0, transform = members.length > 0;
			for (VisualMember m : members) {
				text &= m instanceof HasText;
				fill &= m instanceof Fillable && m instanceof CanTransform;
				transform &= m instanceof CanTransform;
			}
			if (text)
				return new VisualTextGroup(members, (StaxDocumentReader) null, null, null);
			if (fill)
				return new VisualFillableGroup(members, (StaxDocumentReader) null, null, null);
			if (transform)
				return new VisualTransformableGroup(members, (StaxDocumentReader) null, null, null);
			return new VisualGroup(members, (StaxDocumentReader) null, null, null);
		}

		public VisualGroup read(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
			VisualGroup g = new VisualGroup();
			g.loadKeys(reader, context);
			g.loadChildren(reader, context, td);
			return finish(g);
		}

		public VisualGroup read(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
			VisualGroup g = new VisualGroup();
			g.readNode(tag, resources, td);
			return finish(g);
		}

		/** Moves what was read into a group of the saved class. */
		private VisualGroup finish(VisualGroup g) {
			// A class that cannot be loaded or built, or that is not a VisualGroup, falls back to
			// the group already read.
			String className = (String) g.getValue(GROUP_CLASS_KEY);
			VisualGroup result = g;
			if (className != null) {
				try {
					Constructor<?> c = Class.forName(className).getDeclaredConstructor();
					c.setAccessible(true);
					result = (VisualGroup) c.newInstance();
				} catch (ReflectiveOperationException | ClassCastException e) {
					result = g;
				}
			}
			if (result != g) {
				// The new group takes over the same attributes object rather than a copy, then g's
				// ID, and then each of g's children is added to it.
				result.attributes = g.attributes;
				result.requestID(g.getID());
				for (DocumentNode child : g.getChildArray())
					result.add(child);
			}
			// finishReading runs on whichever group is returned, so both paths end with the
			// outline and the dirty state settled.
			result.finishReading();
			return result;
		}
	}
}
