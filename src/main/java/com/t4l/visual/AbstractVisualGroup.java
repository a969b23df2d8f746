/*
 * Keeps a group of visual members as one member whose outline is a path in the group's own,
 * untransformed space, with a transformed outline and bounds derived from it on demand.
 * Constructors detach the given members from their shared parent and add them as children. Groups
 * built from scratch, rather than loaded, also lift shared looks and animation up to the group.
 * The outline is then either adopted from stored data or rebuilt by unioning the children's
 * flattened, transformed and clipped outlines. Outlines can be packed into transient entries keyed
 * by the group's unique ID plus ".s.c.0" or ".s.c.1". They are unpacked again around serialization
 * and XML output so the written data holds real shapes.
 */
package com.t4l.visual;

import com.bric.geom.AreaX;
import com.bric.geom.Clipper;
import com.bric.geom.RectangleReader;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.t4l.TechnicalException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PathUtils;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.text.effects.TextAnimationManager;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.renderer.OptimizedAbstractVisualGroupRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractVisualGroup extends VisualMember implements Serializable {
	private static final long serialVersionUID = 3351972209152835859L;

	/**
	 * Holds the outline in the group's own coordinates. It is stored with setValue, while the
	 * transformed outline and bounds are read and written as transient values by most of the code
	 * below.
	 */
	protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";

	protected static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";

	protected static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";

	/**
	 * When true, constructors and readObject call setHidingChildrenInTreeNodeView(true) on every
	 * group they set up.
	 */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	/**
	 * Leaf count at or above which a group counts as complex. It comes from the roaming preference
	 * "Group.leafNodeLimit", or 350 when there are no roaming preferences.
	 */
	private static final int MAX_LEAF_NODES = PreferenceManager.roaming == null ? 350
			: PreferenceManager.roaming.getInt("Group.leafNodeLimit", 350);

	/**
	 * Segment cost at or above which a group counts as complex. It comes from the roaming
	 * preference "Group.shapeComplexityLimit", or 2500 when there are no roaming preferences.
	 */
	private static final int MAX_SHAPE_COMPLEXITY = PreferenceManager.roaming == null ? 2500
			: PreferenceManager.roaming.getInt("Group.shapeComplexityLimit", 2500);

	/**
	 * The answer is computed once and kept in the transient value "isComplex". With
	 * checkForComplexParents, the method walks up from this node while nodes are VisualGroup
	 * instances and answers true if any of them already holds a cached true; ancestors with no
	 * cached value are not computed. The shape cost is only measured when the leaf count stays
	 * under its limit. For example, a group with 400 leaves stops counting just past 350 and is
	 * complex without any path being walked.
	 */
	protected boolean isComplex(boolean checkForComplexParents) {
		if (checkForComplexParents) {
			DocumentNode node = this;
			while (node instanceof VisualGroup) {
				Boolean b = (Boolean) node.getTransientValue("isComplex");
				if (b != null && b)
					return true;
				node = node.getParent();
			}
		}
		Boolean isComplex = (Boolean) getTransientValue("isComplex");
		if (isComplex == null) {
			int leafNodeCount = getLeafNodeCount(this, 0, MAX_LEAF_NODES);
			if (leafNodeCount >= MAX_LEAF_NODES) {
				isComplex = true;
			} else {
				int shapeComplexity = getShapeComplexity(this, 0, MAX_SHAPE_COMPLEXITY, new GeneralPath());
				if (shapeComplexity >= MAX_SHAPE_COMPLEXITY) {
					isComplex = true;
				} else {
					isComplex = false;
				}
			}
			setTransientValue("isComplex", isComplex);
		}

		return isComplex;
	}

	/**
	 * Depth-first count in which a node with no children counts as one leaf. Once the running
	 * count exceeds max it returns at once, so the caller's test against max still sees the limit
	 * reached.
	 */
	private static int getLeafNodeCount(DocumentNode node, int value, int max) {
		int count = node.getChildCount();
		if (count == 0) {
			value++;
		} else {
			for (int index = 0; index < count; index++) {
				DocumentNode child = node.getChildAt(index);
				value = getLeafNodeCount(child, value, max);
				if (value > max) {
					return value;
				}
			}
		}
		return value;
	}

	/**
	 * Receives the segment coordinates from currentSegment. Only the returned segment type is
	 * used, and the array is static, so every call shares it.
	 */
	private static float[] scratchArray = new float[6];

	/**
	 * Sums a cost over the outlines of all non-group members below node, recursing into nested
	 * groups. Line and close segments cost 1, cubic and quadratic segments cost 10, and moves cost
	 * nothing. For example, one move, four cubics and a close cost 4*10+1 = 41. The same scratch
	 * path is reset and refilled for each member, and the method returns max as soon as the sum
	 * exceeds it.
	 */
	private static int getShapeComplexity(DocumentNode node, int value, int max, GeneralPath scratchShape) {
		int count = node.getChildCount();
		for (int index = 0; index < count; index++) {
			DocumentNode child = node.getChildAt(index);
			if (child instanceof AbstractVisualGroup) {
				value = getShapeComplexity(child, value, max, scratchShape);
			} else if (child instanceof VisualMember) {
				VisualMember m = (VisualMember) child;
				scratchShape.reset();
				m.getOutline(false, false, false, scratchShape);
				PathIterator i = scratchShape.getPathIterator(null);
				while (i.isDone() == false) {
					int type = i.currentSegment(scratchArray);
					switch (type) {
					case PathIterator.SEG_LINETO:
					case PathIterator.SEG_CLOSE: {
						value++;
						break;
					}
					case PathIterator.SEG_CUBICTO:
					case PathIterator.SEG_QUADTO: {
						value += 10;
						break;
					}
					default: {
					}
					}
					i.next();
					if (value > max) {
						return max;
					}
				}
			}
		}
		return value;
	}

	/**
	 * Creates an empty group; used by cloneNode() through reflection.
	 */
	protected AbstractVisualGroup() {
	}

	protected AbstractVisualGroup(Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties,
			DocumentNodeParseContext context) {
		boolean wasLocked = false;

		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}

		// Stored properties are loaded first, and the group is unlocked for the rest of
		// construction so later setters take effect. The lock state is put back on the last line.
		if (docReader != null) {
			loadKeys(docReader, context);
			wasLocked = isLocked();
			setLocked(false);
		}

		if (groupProperties != null) {
			attributes.mergeAttributes(groupProperties);
			wasLocked = isLocked();
			setLocked(false);
		}

		// The stored outline is read before clearCachedShapes(true) below erases it, so this local
		// copy is what gets stored again later.
		Shape shape = (Shape) getValue(UNTRANSFORMED_OUTLINE_KEY);

		if (shape == null) {
			Shape transformedShape = (Shape) getValue(TRANSFORMED_OUTLINE_KEY);
			AffineTransform tx = getTransform();
			try {
				// A stored transformed outline is mapped back into group space by the inverse
				// transform. If the transform cannot be inverted, shape stays null and the outline
				// is recalculated further down.
				shape = tx.createInverse().createTransformedShape(transformedShape);
			} catch (NoninvertibleTransformException e) {
			}
		}

		DocumentNode parent = null;

		Vector kiddos = new Vector();

		// Null entries are skipped and any other non-VisualMember throws. Each member is removed
		// from its current parent before being collected for addAll.
		if (obj != null) {
			for (int index = 0; index < obj.length; index++) {
				if (obj[index] instanceof VisualMember == false && obj[index] != null) {
					throw new IllegalArgumentException(
							"At least one of the objects being grouped was not a "
									+ "VisualMember.  The object at index " + index + " was a "
									+ obj[index].getClass().getName() + ".");
				} else if (obj[index] instanceof VisualMember) {
					try {
						DocumentNode p = ((VisualMember) obj[index]).getParent();
						if (p != null) {
							if (parent == null) {
								parent = p;
							} else if (parent != p) {
								throw new IllegalArgumentException(
										"When grouping objects, all the objects being grouped must have the same parent.");
							}
							p.remove((VisualMember) obj[index]);
						}
						kiddos.add(obj[index]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		addAll(-1, kiddos);

		// Only groups built without a document reader consolidate looks and animation, so a loaded
		// group keeps its children's styles exactly as stored.
		if (docReader == null) {
			consolidateLooks();
			consolidateAnimation();
		}

		// The group ends up locked if it was stored locked or if it, or any descendant, is locked.
		wasLocked = wasLocked || areAnyChildrenLocked(this);

		clearCachedShapes(true);

		// Documents whose internal version is below 0.1 always get a recalculated outline, and
		// their stored outline is ignored.
		boolean writtenInOldVersion = false;
		if (docReader != null) {
			writtenInOldVersion = docReader.getDocumentInternalVersion() < 0.1f;
		}

		if (shape == null || writtenInOldVersion) {
			recalculateOutline();
		} else {
			// The outline is stored as a GeneralPath because recalculateOutline reuses it in place
			// and getUntransformedOutline casts to that type.
			if (shape instanceof GeneralPath == false) {
				shape = new GeneralPath(shape);
			}
			setValue(UNTRANSFORMED_OUTLINE_KEY, shape);
		}

		// this is needed to make sure the bounds are calculated
		getTransformedBounds();
		getUntransformedBounds();
		getTransformedOutline();
		getUntransformedOutline();
		// The lock is restored only after every setter and cache fill above has run.
		setLocked(wasLocked);
	}

	/**
	 * Follows the same steps as the stream-reader constructor, with a few differences. It merges
	 * no extra properties, and it has no fallback from a stored transformed outline. It also reads
	 * the stored outline only after members are added and consolidation has run.
	 */
	protected AbstractVisualGroup(Object[] obj, XMLTag tag, Map<String, URL> resources) {
		boolean wasLocked = false;

		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}

		if (tag != null) {
			loadKeys(tag, resources);
			wasLocked = isLocked();
			setLocked(false);
		}

		DocumentNode parent = null;

		Vector kiddos = new Vector();

		if (obj != null) {
			for (int index = 0; index < obj.length; index++) {
				if (obj[index] instanceof VisualMember == false && obj[index] != null) {
					throw new IllegalArgumentException(
							"At least one of the objects being grouped was not a "
									+ "VisualMember.  The object at index " + index + " was a "
									+ obj[index].getClass().getName() + ".");
				} else if (obj[index] instanceof VisualMember) {
					try {
						DocumentNode p = ((VisualMember) obj[index]).getParent();
						if (p != null) {
							if (parent == null) {
								parent = p;
							} else if (parent != p) {
								throw new IllegalArgumentException(
										"When grouping objects, all the objects being grouped must have the same parent.");
							}
							p.remove((VisualMember) obj[index]);
						}
						kiddos.add(obj[index]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		addAll(-1, kiddos);

		if (tag == null) {
			consolidateLooks();
			consolidateAnimation();
		}

		wasLocked = wasLocked || areAnyChildrenLocked(this);

		Shape shape = (Shape) getValue(UNTRANSFORMED_OUTLINE_KEY);

		clearCachedShapes(true);

		boolean writtenInOldVersion = false;
		if (tag != null) {
			writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag) < 0.1f;
		}

		if (shape == null || writtenInOldVersion) {
			recalculateOutline();
		} else {
			if (shape instanceof GeneralPath == false) {
				shape = new GeneralPath(shape);
			}
			setValue(UNTRANSFORMED_OUTLINE_KEY, shape);
		}

		// this is needed to make sure the bounds are calculated
		getTransformedBounds();
		getUntransformedBounds();
		getTransformedOutline();
		getUntransformedOutline();
		setLocked(wasLocked);
	}

	/**
	 * A group with packed shapes has a null outline value, so the shapes are unpacked before
	 * writing and packed again in finally, even when writing fails.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes) {
			uncacheShapes();
		}

		try {
			super.writeObjectData(out);
		} finally {
			if (cachedShapes) {
				cacheShapes();
			}
		}
	}

	/**
	 * Constructors do not run during deserialization, so the hide-children flag is applied again
	 * here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);

		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}
	}

	/**
	 * The group takes the first child's text animation only when certain conditions hold. Every
	 * child must share the same animated flag, and when animated, the same animation name and
	 * option. The name must also be one TextAnimationManager offers for this group. An empty group
	 * returns early because its first child is null.
	 */
	protected void consolidateAnimation() {
		VisualMember m = (VisualMember) getChildAt(0);
		if (m == null) {
			return;
		}
		boolean animated = m.isAnimated();

		String animation = null;
		String option = null;

		if (animated && m.getTextEffectAnimation() != null) {
			ManagedTextAnimation textAnimation = m.getTextEffectAnimation();
			animation = textAnimation.getName();
			option = textAnimation.getOption();
		}

		boolean canConsolidate = true;
		for (int index = 1; canConsolidate && index < getChildCount(); index++) {
			m = (VisualMember) getChildAt(index);
			if (animated != m.isAnimated()) {
				canConsolidate = false;
			} else if (animated) {
				if (m.getTextEffectAnimation() == null || !StringUtils.equals(animation, m.getTextEffectAnimation().getName())
						|| !StringUtils.equals(option, m.getTextEffectAnimation().getOption())) {
					canConsolidate = false;
				}
			}
		}

		if (canConsolidate) {
			String[] possibilities = TextAnimationManager.getNames(new VisualMember[] { this });
			// An animation name not offered for this group, including a null name, turns animation
			// consolidation off.
			if (ArrayUtils.contains(possibilities, animation) == false) {
				animated = false;
			}
			if (animated && animation != null) {
				setTextEffectAnimation(new ManagedTextAnimation(animation, option));
			}
		}

		// Each child's text animation is deactivated even when consolidation did not happen.
		for (int index = 0; index < getChildCount(); index++) {
			m = (VisualMember) getChildAt(index);
			m.setTextEffectAnimationActive(false);
		}
	}

	/**
	 * When every child's default look is equivalent to the first child's, the group's look for
	 * each mouse state is set to that look. Every look of every child is then reset to a new,
	 * empty Look. Only the DEFAULT state is compared, and layout-only groups are left alone.
	 */
	protected void consolidateLooks() {
		VisualMember m = (VisualMember) getChildAt(0);
		if (m == null) {
			return;
		}
		Look look = m.getLook(MouseState.DEFAULT);

		if (AbstractVisualGroup.isLayoutOnly(this)) {
			return;
		}

		boolean canConsolidate = true;

		for (int index = 1; index < getChildCount() && canConsolidate; index++) {
			m = (VisualMember) getChildAt(index);
			Look l = m.getLook(MouseState.DEFAULT);
			if (look.isEquivalentTo(l) == false) {
				canConsolidate = false;
			}
		}

		if (canConsolidate) {
			Look emptyLook = new Look();

			for (MouseState mode : MouseState.values()) {
				getLook(mode).assign(look);
			}

			for (int index = 0; index < getChildCount(); index++) {
				m = (VisualMember) getChildAt(index);
				for (MouseState mode : MouseState.values()) {
					m.getLook(mode).assign(emptyLook);
				}
			}
		}
	}

	/**
	 * When every child's alpha lies within 0.01 of the first child's, the group takes the first
	 * alpha and each child is set to 1. For example, children at 0.5, 0.505 and 0.499 give a group
	 * alpha of 0.5. Unlike the other consolidate methods, there is no check for an empty group.
	 */
	protected void consolidateAlpha() {
		VisualMember m = (VisualMember) getChildAt(0);
		float alpha = m.getAlpha();
		boolean canConsolidate = true;
		for (int index = 1; index < getChildCount(); index++) {
			m = (VisualMember) getChildAt(index);
			if (Math.abs(alpha - m.getAlpha()) > 0.01) {
				canConsolidate = false;
			}
		}

		if (canConsolidate) {
			setAlpha(alpha);
			for (int index = 0; index < getChildCount(); index++) {
				m = (VisualMember) getChildAt(index);
				m.setAlpha(1);
			}
		}
	}

	/**
	 * Checks n itself and then every descendant, depth-first, stopping at the first locked one.
	 */
	private boolean areAnyChildrenLocked(VisualComponent n) {
		if (n.isLocked()) {
			return true;
		}

		for (int index = 0; index < n.getChildCount(); index++) {
			VisualComponent t = (VisualComponent) n.getChildAt(index);
			if (areAnyChildrenLocked(t)) {
				return true;
			}
		}

		return false;
	}

	public DocumentNode cloneNode() {
		// The runtime class must declare its own no-argument constructor. It is made accessible so
		// a protected or private one works, and if none exists a NoSuchMethodException is raised
		// and wrapped below.
		Constructor[] constructors = this.getClass().getDeclaredConstructors();
		Constructor constructor = null;
		long id;
		try {
			for (int index = 0; index < constructors.length; index++) {
				if (constructors[index].getParameterTypes().length == 0) {
					constructor = constructors[index];
					constructor.setAccessible(true);
				}
			}

			if (constructor == null) {
				throw new NoSuchMethodException();
			}

			AbstractVisualGroup g = (AbstractVisualGroup) (constructor.newInstance(new Object[] {}));
			id = getID();

			g.assignMember(this, true);

			// Derived shapes are cleared but the untransformed outline is kept. The outline is
			// then copied with an Area fallback for shape types that are neither paths nor
			// rectangles.
			g.clearCachedShapes(false);

			g.clone(this, UNTRANSFORMED_OUTLINE_KEY, true);

			// When the source's outlines are packed, their packed entries are copied under the
			// clone's own unique-ID keys so the clone can unpack them.
			if (getValue(UNTRANSFORMED_OUTLINE_KEY) == null) {
				String origKey = getUniqueID() + ".s.c." + 0;
				String cloneKey = g.getUniqueID() + ".s.c." + 0;
				Object val = getTransientValue(origKey);
				if (val != null) {
					g.setTransientValue(cloneKey, val);
				}
			}

			if (getValue(TRANSFORMED_OUTLINE_KEY) == null) {
				String origKey = getUniqueID() + ".s.c." + 1;
				String cloneKey = g.getUniqueID() + ".s.c." + 1;
				Object val = getTransientValue(origKey);
				if (val != null) {
					g.setTransientValue(cloneKey, val);
				}
			}

			// The clone asks for the source's ID after all state has been copied.
			g.requestID(id);

			return g;
		} catch (NoSuchMethodException e) {
			System.err.println("this.getClass() = " + this.getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InstantiationException e) {
			System.err.println("this.getClass() = " + this.getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (IllegalAccessException e) {
			System.err.println("this.getClass() = " + this.getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InvocationTargetException e) {
			System.err.println("this.getClass() = " + this.getClass().getName());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * A null argument throws NullPointerException and a non-group argument throws
	 * IllegalArgumentException. A locked target ignores the call without error.
	 */
	public void assign(Object obj) {
		if (obj == null) {
			throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object.");
		} else if (obj instanceof AbstractVisualGroup == false) {
			throw new IllegalArgumentException(
					"VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \""
							+ obj.getClass().getName() + "\".");
		} else if (isLocked()) {
			return;
		}

		AbstractVisualGroup g = (AbstractVisualGroup) obj;
		long id = g.getID();

		clearCachedShapes(true);

		assignMember(g, true);

		clone(UNTRANSFORMED_OUTLINE_KEY, false);

		// Shapes derived from the outline are cleared so they are rebuilt. The target then asks
		// for the source's ID and is marked dirty.
		clearCachedShapes(false);
		requestID(id);
		setDirty(true);
	}

	@Override
	protected Set<String> getDoNotMasterProperties() {
		// The untransformed outline is added to the inherited set of properties that are not
		// mastered.
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(UNTRANSFORMED_OUTLINE_KEY));
	}

	/**
	 * Packs the untransformed outline into the transient entry uniqueID + ".s.c.0" through
	 * PathUtils.cachePath, which also receives the previous entry, then sets the stored value to
	 * null. That null is what isCachedShapes tests. The transformed outline is packed into entry
	 * ".s.c.1" only when the parent is a VisualGroup. If packing throws, the shape is left in
	 * place.
	 */
	private void cacheShapes() {
		long t = System.currentTimeMillis();

		boolean isDirty = isDirty();

		// cache untransformedShape
		if (getValue(UNTRANSFORMED_OUTLINE_KEY) instanceof Shape) {
			String key = this.getUniqueID() + ".s.c." + 0;
			Object val = getTransientValue(key);
			try {
				val = PathUtils.cachePath(val, (Shape) getValue(UNTRANSFORMED_OUTLINE_KEY));
				setTransientValue(key, val);
				setValue(UNTRANSFORMED_OUTLINE_KEY, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (getParent() instanceof VisualGroup) {
			// cache transformedShape
			if (getValue(TRANSFORMED_OUTLINE_KEY) instanceof Shape) {
				String key = this.getUniqueID() + ".s.c." + 1;
				Object val = getTransientValue(key);
				try {
					val = PathUtils.cachePath(val, (Shape) getValue(TRANSFORMED_OUTLINE_KEY));
					setTransientValue(key, val);
					setValue(TRANSFORMED_OUTLINE_KEY, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Clearing the stored values may mark the group dirty. A group that was clean is set clean
		// again, so packing does not count as an edit.
		if (!isDirty)
			setDirty(isDirty);

		t = System.currentTimeMillis() - t;
	}

	/**
	 * Shapes are temporarily unpacked so the XML holds real outlines, then packed again in
	 * finally.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes) {
			uncacheShapes();
		}

		try {
			super.outputXML(writer, rm);
		} finally {
			if (cachedShapes) {
				cacheShapes();
			}
		}
	}

	/**
	 * Works like the stream-writer variant: shapes are unpacked around the print output and packed
	 * again afterwards.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		boolean cachedShapes = isCachedShapes();
		if (cachedShapes) {
			uncacheShapes();
		}

		try {
			super.outputXML(out, offset, rm);
		} finally {
			if (cachedShapes) {
				cacheShapes();
			}
		}
	}

	/**
	 * Packed state is signalled only by a null untransformed outline, so a group whose outline was
	 * never set also counts as packed.
	 */
	private boolean isCachedShapes() {
		return getValue(UNTRANSFORMED_OUTLINE_KEY) == null;
	}

	/**
	 * Changes to the outline and bounds keys never mark the group dirty, since these values are
	 * derived from the children.
	 */
	protected boolean isDirtyTrigger(String propertyName) {
		if (UNTRANSFORMED_OUTLINE_KEY.equals(propertyName) || TRANSFORMED_OUTLINE_KEY.equals(propertyName)
				|| TRANSFORMED_BOUNDS_KEY.equals(propertyName)) {
			return false;
		} else {
			return super.isDirtyTrigger(propertyName);
		}
	}

	/**
	 * The reverse of cacheShapes. Each outline is restored only when its value is null and a
	 * packed entry exists; a failed unpack is printed and skipped. The dirty flag is restored
	 * afterwards as in cacheShapes.
	 */
	private void uncacheShapes() {
		long t = System.currentTimeMillis();

		boolean isDirty = isDirty();

		// restore untransformedShape
		if (getValue(UNTRANSFORMED_OUTLINE_KEY) == null) {
			String key = this.getUniqueID() + ".s.c." + 0;
			Object val = getTransientValue(key);
			if (val != null) {
				try {
					GeneralPath gp = PathUtils.uncachePath(val);
					if (gp != null) {
						setValue(UNTRANSFORMED_OUTLINE_KEY, gp, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// restore transformedShape
		if (getValue(TRANSFORMED_OUTLINE_KEY) == null) {
			String key = this.getUniqueID() + ".s.c." + 1;
			Object val = getTransientValue(key);
			if (val != null) {
				try {
					GeneralPath gp = PathUtils.uncachePath(val);
					if (gp != null) {
						setValue(TRANSFORMED_OUTLINE_KEY, gp, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!isDirty)
			setDirty(isDirty);

		t = System.currentTimeMillis() - t;
	}

	/**
	 * Runs the inherited caching first, then packs this group's outlines.
	 */
	public void cache() {
		super.cache();
		cacheShapes();
	}

	public void uncache() {
		super.uncache();
		uncacheShapes();
	}

	/**
	 * Caches each non-null child that is not already cached. Nested groups then pack their own
	 * shapes through cache().
	 */
	public void cacheChildren() {
		for (int index = 0; index < getChildCount(); index++) {
			VisualComponent n = (VisualComponent) getChildAt(index);
			if (n != null && !n.isCached()) {
				n.cache();
			}
		}
	}

	/**
	 * Does nothing; the loop that uncaches children is in _uncacheChildren.
	 */
	public void uncacheChildren() {
	}

	public void _uncacheChildren() {
		for (int index = 0; index < getChildCount(); index++) {
			DocumentNode n = getChildAt(index);
			if (n instanceof DocumentNode) {
				n.uncache();
			}
		}
	}

	/**
	 * Callers pass false to keep the outline while dropping everything derived from it: the
	 * transformed outline, the bounds and both packed entries.
	 */
	public void clearCachedShapes(boolean includeUntransformedOutline) {
		if (includeUntransformedOutline)
			setValue(UNTRANSFORMED_OUTLINE_KEY, null, true);
		setTransientValue(TRANSFORMED_OUTLINE_KEY, null, true);
		setTransientValue(TRANSFORMED_BOUNDS_KEY, null, true);
		setTransientValue(getUniqueID() + ".s.c." + 0, null, true);
		setTransientValue(getUniqueID() + ".s.c." + 1, null, true);
	}

	private void clone(String key, boolean useArea) {
		clone(this, key, useArea);
	}

	/**
	 * Copies g's value for key into this group. AreaX, Rectangle2D and GeneralPath values are
	 * cloned. Other shapes become an AreaX when useArea is set, with a warning printed, or a
	 * GeneralPath otherwise. A null value leaves this group untouched, and a non-shape throws with
	 * its class name.
	 */
	private void clone(AbstractVisualGroup g, String key, boolean useArea) {
		Object obj = g.getValue(key);
		if (obj == null) {
			;
		} else if (obj instanceof AreaX) {
			setValue(key, ((AreaX) obj).clone(), true);
		} else if (obj instanceof Rectangle2D) {
			setValue(key, ((Rectangle2D) obj).clone(), true);
		} else if (obj instanceof GeneralPath) {
			setValue(key, ((GeneralPath) obj).clone(), true);
		} else if (obj instanceof Shape) {
			if (useArea) {
				System.err.println(
						"Cloning VisualGroup (key=\"" + key + "\"): " + "Using Area to clone Shape, this is slow and "
								+ "shouldn't be used but is not critical. Shape class "
								+ "is: " + obj.getClass());
				setValue(key, new AreaX((Shape) obj), true);
			} else {
				setValue(key, new GeneralPath((Shape) obj), true);
			}
		} else {
			throw new IllegalArgumentException(obj.getClass().getName());
		}
	}

	/**
	 * recalculate the outline for this group based on the group immediate
	 * children.
	 */
	public synchronized void recalculateOutline() {
		// The group is unlocked so setValue takes effect, and the lock is restored in finally on
		// every exit.
		boolean wasLocked = isLocked();
		setLocked(false);

		try {
			Shape shape = (Shape) getValue(UNTRANSFORMED_OUTLINE_KEY);
			GeneralPath result = null;
			AreaX untransformedMemberOutline = new AreaX();
			// An existing path is reset and reused with the even-odd rule. It is stored before the
			// children are read, so an empty group ends with an empty outline.
			if (shape instanceof GeneralPath) {
				result = (GeneralPath) shape;
				result.reset();
				result.setWindingRule(GeneralPath.WIND_EVEN_ODD);
			} else {
				result = new GeneralPath();
			}

			setValue(UNTRANSFORMED_OUTLINE_KEY, result, true);

			if (getChildCount() == 0) {
				return;
			}

			// complex groups only use the union of the children's bounds
			if (isComplex(true)) {
				// A complex group's outline is one rectangle covering all child bounds. For
				// example, children at (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
				Rectangle2D sum = null;
				for (int index = 0; index < getChildCount(); index++) {
					VisualMember child = (VisualMember) getChildAt(index);
					Rectangle2D bounds = child.getBounds();
					if (sum == null) {
						sum = bounds;
					} else {
						sum.add(bounds);
					}
				}
				result.append(sum, false);
				return;
			}

			AffineTransform myTransform = getTransform();

			float maxScale = (float) Math.max(Math.abs(myTransform.getScaleX()), Math.abs(myTransform.getScaleY()));

			for (int index = 0; index < getChildCount(); index++) {

				Object obj = getChildAt(index);

				boolean isGroup = obj instanceof AbstractVisualGroup;

				Shape untransformedClipping = ((VisualMember) obj).getClipping();

				Shape newShape;

				// Images use getOutline(true) and their clipping is dropped. Nested groups give
				// their own untransformed outline, and other members give theirs without stroke.
				if (obj instanceof VisualImage) {
					newShape = ((VisualImage) obj).getOutline(true);
					untransformedClipping = null;
				} else if (isGroup) {
					newShape = ((AbstractVisualGroup) obj).getUntransformedOutline();
				} else {
					newShape = ((VisualMember) obj).getUntransformedOutline(false);
				}

				Shape strokedShape = null;
				// For non-group members with an active stroke, the stroked shape is added to the
				// union separately.
				if (!isGroup && obj instanceof HasStroke && ((HasStroke) obj).isStrokeActive()) {
					strokedShape = ((HasStroke) obj).getStrokedShape();
				}

				AffineTransform childTransform = ((VisualMember) obj).getTransform();

				Rectangle2D clippingRect = null;
				AreaX clippingArea = null;

				// The clip is mapped into group space by the child's transform. A clip that reads
				// as a rectangle is applied by path clipping, and any other clip by area
				// intersection.
				if (untransformedClipping != null) {
					Shape clipping = childTransform.createTransformedShape(untransformedClipping);
					clippingRect = RectangleReader.convert(clipping);
					if (clippingRect == null) {
						clippingArea = new AreaX(clipping);
					}
				}

				addToOutline(childTransform, newShape, clippingRect, clippingArea, untransformedMemberOutline);
				if (strokedShape != null) {
					addToOutline(childTransform, strokedShape, clippingRect, clippingArea, untransformedMemberOutline);
				}
			}
			// The stored outline is already an empty path at this point. The exception leaves it
			// that way, and finally restores the lock.
			if (untransformedMemberOutline.isEmpty()) {
				throw new TechnicalException("The outline is empty.");
			}

			result.append(untransformedMemberOutline, true);
		} finally {
			setLocked(wasLocked);
		}
	}

	private static void addToOutline(AffineTransform t, Shape newShape, Rectangle2D clippingRect,
			AreaX clippingArea, AreaX untransformedMemberOutline) {
		// Curves are flattened to within 0.05 units before the AreaX is built. The child's
		// transform is applied during iteration, or inside Clipper for rectangle clips.
		float flatness = 0.05f;

		AreaX scratch;

		if (clippingRect != null) {
			GeneralPath clippedPath = Clipper.clipToRect(newShape, t, clippingRect);
			GeneralPath flattenedPath = new GeneralPath();
			flattenedPath.append(clippedPath.getPathIterator(null, flatness), false);
			scratch = new AreaX(flattenedPath);
		} else {
			GeneralPath flattenedPath = new GeneralPath();
			flattenedPath.append(newShape.getPathIterator(t, flatness), false);
			scratch = new AreaX(flattenedPath);
			if (clippingArea != null) {
				scratch.intersect(clippingArea);
			}
		}

		untransformedMemberOutline.add(scratch);
	}

	/**
	 * Returns a fresh copy on every call; includeStroke is not used.
	 */
	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		return new GeneralPath(getUntransformedOutline());
	}

	/**
	 * Fills dest after resetting it to the even-odd rule, or fills a new path when dest is null.
	 * The result is a copy of the group outline.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getUntransformedOutline(), true);
		return dest;
	}

	/**
	 * A cached value that is a Shape but not a rectangle has its bounds computed without storing
	 * them. A missing value is computed from the transformed outline and stored. The result is
	 * null when there is no transformed outline.
	 */
	protected Rectangle2D getTransformedBounds() {
		Object obj = getTransientValue(TRANSFORMED_BOUNDS_KEY);
		if (obj instanceof Rectangle2D == false && obj != null) {
			obj = MiscAWT.getBounds((Shape) obj, null, null);
		}
		Rectangle2D r = (Rectangle2D) obj;

		if (r == null) {
			Shape outline = getTransformedOutline();
			if (outline != null) {
				r = MiscAWT.getBounds(outline, null, null);
				setTransientValue(TRANSFORMED_BOUNDS_KEY, r, true);
			}
		}
		return r;
	}

	/**
	 * Returns the stored path itself rather than a copy, so callers that transform it, such as
	 * translateMember, change the group's outline. A stored non-path shape is converted to a path,
	 * but the conversion is not stored. A missing outline is unpacked from entry ".s.c.0" only
	 * while the group is clean; otherwise it is recalculated from the children.
	 */
	protected GeneralPath getUntransformedOutline() {
		Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);
		if (obj instanceof GeneralPath == false && obj != null) {
			obj = new GeneralPath((Shape) obj);
		}
		GeneralPath untransformedMemberOutline = (GeneralPath) obj;
		if (untransformedMemberOutline == null) {
			if (!isDirty()) {
				// try to load it from the cache
				String key = this.getUniqueID() + ".s.c." + 0;
				Object val = getTransientValue(key);
				if (val != null) {
					try {
						GeneralPath gp = PathUtils.uncachePath(val);
						setValue(UNTRANSFORMED_OUTLINE_KEY, gp);
						return gp;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			recalculateOutline();
			untransformedMemberOutline = (GeneralPath) getValue(UNTRANSFORMED_OUTLINE_KEY);
		}
		return untransformedMemberOutline;
	}

	/**
	 * The packed entry ".s.c.1" is used only while the group is clean. Otherwise the group
	 * transform is applied to the untransformed outline and the result is kept as a transient
	 * value.
	 */
	protected Shape getTransformedOutline() {
		Object obj = getTransientValue(TRANSFORMED_OUTLINE_KEY);
		Shape transformedMemberOutline = (Shape) obj;
		if (transformedMemberOutline == null) {
			if (!isDirty()) {
				// try to load it from the cache
				String key = this.getUniqueID() + ".s.c." + 1;
				Object val = getTransientValue(key);
				if (val != null) {
					try {
						GeneralPath gp = PathUtils.uncachePath(val);
						setTransientValue(TRANSFORMED_OUTLINE_KEY, gp, true);
						return gp;
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}

			AffineTransform transform = getTransform();
			transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
			setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
		}
		return transformedMemberOutline;
	}

	/**
	 * Computed from the outline on every call and not cached, unlike the transformed bounds.
	 */
	public Rectangle2D getUntransformedBounds() {
		GeneralPath area = getUntransformedOutline();
		return MiscAWT.getBounds(area, null, null);
	}

	public Rectangle2D getUntransformedBounds(AffineTransform transform) {
		GeneralPath area = getUntransformedOutline();
		return MiscAWT.getBounds(area, transform, null);
	}

	/**
	 * Threads that are currently moving this group's children. Being transient, the set is null
	 * after deserialization and is created when first needed.
	 */
	private transient Set<Thread> translateMemberThreads;

	/**
	 * Calls from a thread that is inside translateMember are dropped, whether they set dirty or
	 * clean.
	 */
	public void setDirty(boolean b) {
		Thread currentThread = Thread.currentThread();
		if (translateMemberThreads != null) {
			if (translateMemberThreads.contains(currentThread)) {
				// we don't mark it dirty because we're in the middle of
				// mucking around with the coordinates
				return;
			}
		}
		super.setDirty(b);
	}

	/**
	 * Ignored when the group is locked. Each child is moved while its dirty marks are suppressed
	 * for this thread. The stored outline is then shifted in place and derived shapes are cleared.
	 * For example, outline bounds (0,0,10,10) with dx=5 and dy=-2 become (5,-2,10,10). A nested
	 * call on the same group from the same thread throws IllegalStateException.
	 */
	public synchronized void translateMember(double dx, double dy) {
		if (isLocked()) {
			return;
		}
		Thread currentThread = Thread.currentThread();

		if (translateMemberThreads == null) {
			translateMemberThreads = new HashSet<Thread>();
		}
		if (translateMemberThreads.add(currentThread)) {
			try {
				for (int index = 0; index < getChildCount(); index++) {
					Object obj = getChildAt(index);
					((VisualMember) obj).translate(dx, dy);
				}
			} finally {
				translateMemberThreads.remove(currentThread);
			}
			GeneralPath outline = getUntransformedOutline();
			outline.transform(AffineTransform.getTranslateInstance(dx, dy));
			setValue(UNTRANSFORMED_OUTLINE_KEY, outline, true);
			clearCachedShapes(false);
		} else {
			// this thread is already translating this member
			throw new IllegalStateException();
		}
	}

	/**
	 * The shifted outline is written before super.translate, so reads during that call see it. It
	 * is written again afterwards, together with the shifted bounds, so they are the values left
	 * in place.
	 */
	public void translate(double dx, double dy) {
		if (isLocked()) {
			return;
		}
		Rectangle2D r = getTransformedBounds();
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);

		Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
		setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
		super.translate(dx, dy);
		setTransientValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);
		setTransientValue(TRANSFORMED_BOUNDS_KEY, r, true);
	}

	/**
	 * Returns a copy of the transformed outline; includeStroke is not used.
	 */
	public Shape getOutline(boolean includeStroke) {
		Shape shape = getTransformedOutline();
		if (shape instanceof GeneralPath) {
			return (Shape) ((GeneralPath) shape).clone();
		} else {
			return new GeneralPath(shape);
		}
	}

	public String getDefaultRendererName() {
		return OptimizedAbstractVisualGroupRenderer.class.getName();
	}

	/**
	 * The group itself paints nothing here.
	 */
	public void paintMember(float tick, Graphics2D g) {
	}

	/**
	 * A result of false means the group's style can be consolidated. That holds for clip art, for
	 * groups inside a table and for groups with an enabled object animation. It returns true as
	 * soon as any child blocks consolidation, or when the children's shared link differs from the
	 * group's link. A group with no link is compared as if it had new Hyperlink().
	 */
	public static boolean isLayoutOnly(AbstractVisualGroup group) {
		if (VisualGroup.isClipArt(group) || group.getParentTable(group) != null) {
			return false;
		}

		if (group.isObjectAnimationSupported() && group.getObjectAnimationSequence() != null && group.getObjectAnimationSequence().isEnabled()) {
			return false;
		}

		Hyperlink groupLink = group.getLink();
		if (groupLink == null) {
			groupLink = new Hyperlink();
		}

		Hyperlink childrenLink = null;

		for (int i = 0; i < group.getChildCount(); i++) {
			VisualMember m = (VisualMember) group.getChildAt(i);

			if (m instanceof VisualShape || m instanceof VisualGroup || m instanceof VisualImage) {
				// continue
			} else {
				// only shapes, groups and images can be consolidated
				return true;
			}

			if (m instanceof VisualGroup && isLayoutOnly((VisualGroup) m)) {
				return true;
			}

			if (m.isObjectAnimationSupported() && m.getObjectAnimationSequence() != null
					&& m.getObjectAnimationSequence().isEnabled()) {
				return true;
			}

			if (m.hasModes()) {
				return true;
			}

			Hyperlink[] links = m.getLinks();
			if (links.length > 1) {
				return true;
			}

			// A missing or null link counts as new Hyperlink(), so children without links compare
			// equal to each other.
			Hyperlink thisChildLink = links.length == 0 || links[0] == null ? new Hyperlink() : links[0];

			if (i == 0) {
				childrenLink = thisChildLink;
			} else {
				if (childrenLink.equals(thisChildLink) == false) {
					return true;
				}
			}

			Look look = m.getLook(MouseState.DEFAULT);

			// Only an active, non-default effect on a non-default default look blocks
			// consolidation; other look differences do not.
			if (look != null && look.isDefault() == false) {
				if (look.getEffect().isActive()) {
					if (look.getEffect().isDefault() == false) {
						return true;
					}
				}
			}
		}

		try {
			// With no children, childrenLink stays null. A NullPointerException from this test is
			// logged and the method answers false.
			if (groupLink.equals(childrenLink) || childrenLink.getType() == Hyperlink.TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		} catch (NullPointerException npe) {
			ErrorManager.println(npe);
			return false;
		}
	}
}
