/*
 * Supplies the shared machinery of every object placed on a canvas. Geometry is kept in the
 * member's own space and mapped to the parent by a transform stored in the value map. Outlines,
 * bounds, hit testing and moves are all derived from the untransformed outline and that transform,
 * and locked members refuse moves. Appearance (alpha, clip, looks for each mouse state) and
 * animations also live in values, stored as null in their default state, and changes that affect
 * painting call invalidate so the renderer drops stale output. Painting goes through the shared
 * renderer with an options map, images can be parked in temporary PNG files tracked by transient
 * keys, and static factories turn dropped, pasted or saved data into members.
 */
package com.t4l.visual;

import com.bric.geom.ShapeBounds;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.renderer.GenericVisualMemberRenderer;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.visual.renderer.VisualComponentRenderer.RenderOption;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.xbric.geom.TransformUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object placed on a canvas: shapes, images, text, groups. Its geometry lives in its own
 * (untransformed) space and is mapped to the parent's space by its transform. It carries an
 * alpha, an optional clip, looks for each mouse state, links and animations.
 */
public abstract class VisualMember extends VisualComponent {
	private static final long serialVersionUID = 1L;

	/** The states a member can be painted in, following the mouse. */
	public enum MouseState {
		DEFAULT, ROLLOVER, PRESSED
	}

	/** A MouseState to paint in, overriding the mouse hints. */
	public static final RenderingHints.Key KEY_MOUSE_MODE = CustomRenderingHintsKey.getKey("VisualMember.mouseMode");
	/** The mouse location (a Point2D in canvas space). */
	public static final RenderingHints.Key KEY_MOUSE_LOCATION = CustomRenderingHintsKey.getKey("VisualMember.mouseLocation");
	/** Boolean: whether the mouse button is down. */
	public static final RenderingHints.Key KEY_MOUSE_PRESSED = CustomRenderingHintsKey.getKey("VisualMember.mousePressed");
	/** Which members to paint. */
	public static final RenderingHints.Key KEY_RENDER_OBJECTS = CustomRenderingHintsKey.getKey("VisualMember.renderObjects");
	public static final Object VALUE_RENDER_SELECTED_OBJECTS = "selected";
	public static final Object VALUE_RENDER_ALL_OBJECTS = "all";

	/** Whether any member may be dropped into another. */
	public static boolean ALWAYS_ACCEPT_CHILDREN = true;

	protected static final String TRANSFORM_KEY = "transform";
	private static final String ALPHA_KEY = "alpha";
	private static final String CLIPPING_KEY = "clipping";
	private static final String TEXT_ANIMATION_KEY = "text animation";
	private static final String TEXT_ANIMATION_ACTIVE_KEY = "text animation active";
	private static final String OBJECT_ANIMATION_KEY = "object animation";
	private static final String MASTER_KEY = "master";

	/**
	 * Keys of the transient values set so far, kept so that getTransientFamily can enumerate them.
	 * The set is made on first use, and as a transient field it is not serialized.
	 */
	private transient Set<String> transientKeys;
	/**
	 * Held in a plain field rather than the value map, and not serialized.
	 */
	private transient boolean hidingChildren;

	protected VisualMember() {
	}

	/** Reads this member's element: its values, then its children. */
	protected void readNode(StaxDocumentReader reader, DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(reader, context);
		loadChildren(reader, context, td);
	}

	/** Reads the older tag form: values, then child members. */
	protected void readNode(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
		loadKeys(tag, resources);
		// Every child element is read as a member, whatever its type.
		for (XMLTag child : tag.getTags(NODE_ELEMENT))
			add(DocumentNodeFactory.createVisualMember(child, resources, td));
	}

	// ---- geometry ----

	/** The outline in this member's own space. */
	public abstract Shape getUntransformedOutline(boolean includeStroke);

	/** The untransformed outline copied into dest (a new path when dest is null). */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A given dest is reset and reused, so callers can recycle one path across calls.
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		dest.append(getUntransformedOutline(includeStroke), false);
		return dest;
	}

	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		// Returns a copy, or a fresh identity when none is stored, so changing the result never
		// changes the member.
		return t == null ? new AffineTransform() : new AffineTransform(t);
	}

	public void setTransform(AffineTransform t) {
		// The identity is stored as null, so an untransformed member carries no transform value. A
		// copy is stored, so the caller's object stays its own.
		setValue(TRANSFORM_KEY, t == null || t.isIdentity() ? null : new AffineTransform(t));
		invalidate();
	}

	/** Applies t after the current transform, unless locked (for members that are CanTransform). */
	public void transform(AffineTransform t) {
		if (isLocked())
			return;
		AffineTransform m = getTransform();
		// preConcatenate applies t after the current transform: a member scaled by 2 and then
		// given a shift of 10 maps the point 1 to 12.
		m.preConcatenate(t);
		setTransform(m);
	}

	/** The inverse of the transform (identity when it cannot be inverted). */
	public AffineTransform getInverseTransform() {
		// A singular transform, such as a scale of 0, falls back to the identity instead of
		// throwing.
		try {
			return getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	/** The outline in the parent's space. */
	public Shape getOutline(boolean includeStroke) {
		return getTransform().createTransformedShape(getUntransformedOutline(includeStroke));
	}

	/**
	 * The outline in the parent's space, optionally cut to the clip, or only its bounding box;
	 * written into dest when given.
	 */
	public GeneralPath getOutline(boolean includeStroke, boolean clipped, boolean boundsOnly, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		Shape s = getOutline(includeStroke);
		Shape clip = getClipping();
		// The clip is in the member's own space, so it is transformed before being intersected
		// with the already transformed outline.
		if (clipped && clip != null) {
			java.awt.geom.Area a = new java.awt.geom.Area(s);
			a.intersect(new java.awt.geom.Area(getTransform().createTransformedShape(clip)));
			s = a;
		}
		// With boundsOnly set, the bounding rectangle is written instead of the shape.
		dest.append(boundsOnly ? bounds(s) : s, false);
		return dest;
	}

	static Rectangle2D bounds(Shape s) {
		// Any runtime failure while measuring the shape gives an empty rectangle at the origin
		// instead of propagating.
		try {
			return ShapeBounds.getBounds(s);
		} catch (RuntimeException e) {
			return new Rectangle2D.Double();
		}
	}

	/** The bounds in the parent's space (a new rectangle), with room for a shadow, glow or reflection. */
	public Rectangle2D getBounds() {
		Rectangle2D r = bounds(getOutline(false));
		// Only the default look widens the bounds; rollover and pressed looks are not consulted.
		Look look = (Look) getValue("look.default");
		if (look != null && look.getEffect().isUsed()) {
			Look.Effect e = look.getEffect();
			// The margin is the effect offset rounded up, plus 2: an offset of -3.4 gives 6.
			double m = Math.ceil(Math.abs(e.getOffset())) + 2;
			// A reflection extends the bounds down by their full height. A shadow grows them right
			// and down by the margin, so a 100 by 50 box becomes 106 by 56 for a margin of 6. Any
			// other effect grows all four sides by the margin.
			if (e.isReflection())
				r.add(r.getX(), r.getMaxY() + r.getHeight());
			else if (e.isShadow())
				r.add(r.getMaxX() + m, r.getMaxY() + m);
			else
				r.setRect(r.getX() - m, r.getY() - m, r.getWidth() + 2 * m, r.getHeight() + 2 * m);
		}
		return r;
	}

	/** The bounds with or without the transform, and cut to the clip or not. */
	public Rectangle2D getBounds(boolean transformed, boolean clipped) {
		// Unlike getBounds(), this adds no room for shadows or other effects.
		Shape s = getUntransformedOutline(false);
		Shape clip = getClipping();
		if (clipped && clip != null) {
			java.awt.geom.Area a = new java.awt.geom.Area(s);
			a.intersect(new java.awt.geom.Area(clip));
			s = a;
		}
		return bounds(transformed ? getTransform().createTransformedShape(s) : s);
	}

	public Rectangle2D getUntransformedBounds() {
		return bounds(getUntransformedOutline(false));
	}

	/** Moves and stretches the member so its bounds become r. */
	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		AffineTransform t = getTransform();
		// An untransformed member changes its geometry directly. Otherwise a transform mapping the
		// current bounds, effect margins included, onto r is applied after the existing one.
		if (t.isIdentity()) {
			setUntransformedBounds(r);
		} else {
			t.preConcatenate(TransformUtils.createAffineTransform(getBounds(), r));
			setTransform(t);
		}
	}

	/** Gives the untransformed geometry the bounds r; by default through the transform. */
	public void setUntransformedBounds(Rectangle2D r) {
		// The default maps the current untransformed bounds onto r and replaces the whole
		// transform; VisualImage overrides this to change its rectangle instead.
		setTransform(TransformUtils.createAffineTransform(getUntransformedBounds(), r));
	}

	/** Moves and scales the member (and its children) by t. */
	public void transform(com.t4l.geom.RectangularTransform t) {
		// Only the bounding box of the transformed bounds is kept, so any rotation in t becomes
		// its box.
		setBounds(t.createAffineTransform().createTransformedShape(getBounds()).getBounds2D());
	}

	public boolean contains(Point2D p) {
		// Uses the outline with the stroke, so a click on a thick stroke counts as a hit.
		return getOutline(true).contains(p);
	}

	/** Moves the member by (dx,dy) in the parent's space. A locked member stays. */
	public void translate(double dx, double dy) {
		if (isLocked())
			return;
		Point2D d = new Point2D.Double(dx, dy);
		try {
			// deltaTransform ignores translation, so only scale, rotation and shear map the move
			// into the member's space: under a scale of 2, a move of 10 in the parent becomes 5. A
			// non-invertible transform leaves the member where it is.
			d = getTransform().createInverse().deltaTransform(d, null);
		} catch (NoninvertibleTransformException e) {
			return;
		}
		translateMember(d.getX(), d.getY());
	}

	/** Moves the geometry by (dx,dy) in its own space; by default by changing the transform. */
	public void translateMember(double dx, double dy) {
		AffineTransform t = getTransform();
		// translate acts before the existing transform, which is why dx and dy are in the member's
		// own space.
		t.translate(dx, dy);
		setTransform(t);
	}

	// ---- appearance ----

	public float getAlpha() {
		Number n = (Number) getValue(ALPHA_KEY);
		return n == null ? 1 : n.floatValue();
	}

	public void setAlpha(float alpha) {
		// An alpha of 1 or more is stored as null (opaque, the default), and values below 0 are
		// clamped, so -0.5 is kept as 0.
		setValue(ALPHA_KEY, alpha >= 1 ? null : Float.valueOf(Math.max(0, alpha)));
		invalidate();
	}

	public boolean isVisible() {
		// Visible by default; only an explicit FALSE hides the member.
		return !Boolean.FALSE.equals(getValue("visible"));
	}

	public void setVisible(boolean b) {
		setValue("visible", b ? null : Boolean.FALSE);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getTransientValue("selected"));
	}

	public void setSelected(boolean b) {
		setTransientValue("selected", b ? Boolean.TRUE : null);
	}

	/** The clip in this member's own space, or null. */
	public Shape getClipping() {
		return (Shape) getValue(CLIPPING_KEY);
	}

	public void setClipping(Shape clip) {
		setValue(CLIPPING_KEY, clip);
		invalidate();
	}

	/** The look for the state, made empty on first use; it is changed in place. */
	public Look getLook(MouseState state) {
		// The key is built from the state name: ROLLOVER reads look.rollover, and DEFAULT reads
		// the look.default key that getBounds uses.
		String key = "look." + state.name().toLowerCase();
		Look look = (Look) getValue(key);
		if (look == null) {
			look = new Look();
			// Stored with the quiet flag. A look left at its default is left out of the file by
			// outputXML.
			setValue(key, look, true);
		}
		return look;
	}

	public boolean isLookUsed(MouseState state) {
		Look look = (Look) getValue("look." + state.name().toLowerCase());
		// A look that exists but is still at its default counts as unused.
		return look != null && !look.isDefault();
	}

	/** Whether the member looks different under the mouse. */
	public boolean hasModes() {
		return isLookUsed(MouseState.ROLLOVER) || isLookUsed(MouseState.PRESSED);
	}

	// ---- animation ----

	public ManagedTextAnimation getTextEffectAnimation() {
		return (ManagedTextAnimation) getValue(TEXT_ANIMATION_KEY);
	}

	public void setTextEffectAnimation(ManagedTextAnimation a) {
		setValue(TEXT_ANIMATION_KEY, a);
		invalidate();
	}

	public boolean isTextEffectAnimationActive() {
		// Active by default once an animation is set; only an explicit FALSE turns it off.
		return getTextEffectAnimation() != null && !Boolean.FALSE.equals(getValue(TEXT_ANIMATION_ACTIVE_KEY));
	}

	public void setTextEffectAnimationActive(boolean b) {
		setValue(TEXT_ANIMATION_ACTIVE_KEY, b ? null : Boolean.FALSE);
	}

	public boolean isObjectAnimationSupported() {
		return true;
	}

	/** The member's object animation, made (disabled) on first use. */
	public ObjectAnimationSequence getObjectAnimationSequence() {
		ObjectAnimationSequence s = (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_KEY);
		if (s == null) {
			s = new ObjectAnimationSequence();
			// Stored quietly as in getLook, and a sequence left at its default is dropped when
			// saving.
			setValue(OBJECT_ANIMATION_KEY, s, true);
		}
		return s;
	}

	public void setObjectAnimationSequence(ObjectAnimationSequence s) {
		setValue(OBJECT_ANIMATION_KEY, s);
		invalidate();
	}

	/** Whether painting changes over time. */
	public boolean isAnimated() {
		if (isTextEffectAnimationActive())
			return true;
		ObjectAnimationSequence s = (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_KEY);
		// A subclass that returns false from isObjectAnimationSupported is never animated by a
		// sequence, even an enabled one.
		return isObjectAnimationSupported() && s != null && s.isEnabled();
	}

	/** Whether the member always paints the same (so snapshots of it may be kept). */
	public boolean isRenderingConstant() {
		return !isAnimated();
	}

	// ---- painting ----

	public String getDefaultRendererName() {
		return GenericVisualMemberRenderer.class.getName();
	}

	/** Paints the member's own content in its untransformed space (used by the generic renderer). */
	public void paintMember(float tick, Graphics2D g) {
	}

	/** Paints through the renderer at the given tick (VisualCanvas.DEFAULT_TICK for a still). */
	public void paint(float tick, Graphics2D g, boolean topLeft, boolean includeChildren, boolean previewMode) {
		// Packs the tick and flags into one options map for the shared renderer.
		Map<RenderOption, Object> options = new HashMap<RenderOption, Object>();
		options.put(VisualComponentRenderer.TICK_OPTION, Float.valueOf(tick));
		options.put(VisualComponentRenderer.INCLUDE_CHILDREN_OPTION, Boolean.valueOf(includeChildren));
		options.put(VisualComponentRenderer.PREVIEW_MODE_OPTION, Boolean.valueOf(previewMode));
		options.put(com.t4l.visual.renderer.VisualMemberRenderer.TOPLEFT_OPTION, Boolean.valueOf(topLeft));
		getRenderer().paint(g, this, options);
	}

	public void paint(Graphics2D g, boolean highQuality) {
		// Works on a copy of the graphics, so the quality hint does not leak to the caller; the
		// copy is disposed of afterwards.
		g = (Graphics2D) g.create();
		if (highQuality)
			g.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
		// Paints a still at the default tick, with children, not at the top left and not in
		// preview mode.
		paint(VisualCanvas.DEFAULT_TICK, g, false, true, false);
		g.dispose();
	}

	/** Drops renderings made from the member's old state. */
	public void invalidate() {
		getRenderer().invalidate(this, null);
	}

	// ---- transient values ----

	@Override
	public boolean setTransientValue(String key, Object value, boolean quiet) {
		// The key set is made under the member's lock. A key is added for a non-null value and
		// removed for null, so the set mirrors which transient values are present.
		synchronized (this) {
			if (transientKeys == null)
				transientKeys = Collections.synchronizedSet(new HashSet<String>());
			if (value == null)
				transientKeys.remove(key);
			else
				transientKeys.add(key);
		}
		return super.setTransientValue(key, value, quiet);
	}

	/** The transient values whose keys start with prefix. */
	public Map<String, Object> getTransientFamily(String prefix) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (transientKeys != null) {
			// Iterates over a snapshot array, so changes to the set during the loop do not disturb
			// it. Keys whose value has since become null are skipped.
			for (String key : transientKeys.toArray(new String[0])) {
				Object v = getTransientValue(key);
				if (key.startsWith(prefix) && v != null)
					map.put(key, v);
			}
		}
		return map;
	}

	/** Writes the image to a temp file and keeps its path as a transient value under key. */
	public File cache(BufferedImage image, String key) {
		try {
			return cache(image, null, key, true);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public File cache(BufferedImage image, String prefix, String key, boolean quiet) throws IOException {
		// The prefix is stripped of non-word characters, so "my-img" becomes "myimg"; without a
		// prefix, "vm" is used.
		return cache(FileManager.createTempFile(-1, null, prefix == null ? "vm" : prefix.replaceAll("\\W", ""), "png", true),
				image, prefix, key, quiet);
	}

	public File cache(File file, BufferedImage image, String prefix, String key, boolean quiet) throws IOException {
		// Always written as PNG. Only the absolute path is kept, never the image itself.
		ImageIO.write(image, "png", file);
		setTransientValue(key, file.getAbsolutePath(), quiet);
		return file;
	}

	/** Reads back an image cache(...) wrote under key; null when there is none. */
	public BufferedImage uncache(BufferedImage dest, String key) throws IOException {
		Object path = getTransientValue(key);
		if (path == null)
			return null;
		BufferedImage bi = ImageIO.read(new File(path.toString()));
		// A cache file that no longer decodes raises IOException instead of returning null.
		if (bi == null)
			throw new IOException("Unreadable cache file " + path);
		// A dest of the same size is overwritten pixel for pixel, because the Src composite
		// replaces content rather than blending with it. A dest of another size is ignored.
		if (dest != null && dest.getWidth() == bi.getWidth() && dest.getHeight() == bi.getHeight()) {
			Graphics2D g = dest.createGraphics();
			g.setComposite(java.awt.AlphaComposite.Src);
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			return dest;
		}
		// Otherwise an image that decoded to another type is redrawn into TYPE_INT_ARGB before it
		// is returned.
		if (bi.getType() != BufferedImage.TYPE_INT_ARGB) {
			BufferedImage argb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = argb.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = argb;
		}
		return bi;
	}

	// ---- copying ----

	/** Takes the values of m (copies), and copies of its children when includeChildren. */
	protected void assignMember(VisualMember m, boolean includeChildren) {
		// Values are copied into a new attributes object. Children are replaced by clones, and the
		// old children are removed first.
		attributes = new com.t4l.tree.DocumentAttributes(m.attributes, true);
		if (includeChildren) {
			removeAllChildren();
			for (DocumentNode child : m.getChildArray())
				add(child.cloneNode());
		}
		invalidate();
		// The member is marked dirty, since taking on another member's state counts as an edit.
		setDirty(true);
	}

	/** Becomes a copy of obj. */
	public void assign(Object obj) {
		assignMember((VisualMember) obj, true);
		requestID(((VisualMember) obj).getID());
	}

	/** The values a member keeps as its own when it takes another library master. */
	protected Set<String> getDoNotMasterProperties() {
		Set<String> set = new HashSet<String>();
		// Transform, name, lock, selection and master stay with each member; NAME_KEY comes from
		// the node class.
		Collections.addAll(set, TRANSFORM_KEY, NAME_KEY, "locked", "selected", MASTER_KEY);
		return set;
	}

	/**
	 * Marks this member (and its descendants) as made from the library item source, and records
	 * which of its values came from there.
	 */
	public void remaster(String source) {
		// The master is set first, which is harmless because its key is in the excluded set. The
		// recorded list holds the value keys present at this moment, both values are stored
		// quietly, and child members are remastered the same way.
		setValue(MASTER_KEY, source, true);
		List<String> keys = new ArrayList<String>();
		for (String key : getValueKeys()) {
			if (!getDoNotMasterProperties().contains(key))
				keys.add(key);
		}
		setValue("master keys", keys.toArray(new String[keys.size()]), true);
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				((VisualMember) child).remaster(source);
		}
	}

	/** The lock renderers hold while they change this member's cached images. */
	public Object getCacheLock() {
		// Returns the member itself, so a renderer holding this lock also holds off the member's
		// synchronized blocks, including the key bookkeeping in setTransientValue.
		return this;
	}

	/** The panel on screen showing this member's canvas, or null. */
	public com.t4l.visual.swing.VisualCanvasPanel getVisualCanvasPanel() {
		VisualCanvas c = getCanvas();
		// Searches every open window's component tree depth-first for a panel whose canvas is this
		// member's canvas, compared by identity; the first panel found wins.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			com.t4l.visual.swing.VisualCanvasPanel p = findPanel(w, c);
			if (p != null)
				return p;
		}
		return null;
	}

	private static com.t4l.visual.swing.VisualCanvasPanel findPanel(java.awt.Component comp, VisualCanvas c) {
		if (comp instanceof com.t4l.visual.swing.VisualCanvasPanel && ((com.t4l.visual.swing.VisualCanvasPanel) comp).getCanvas() == c)
			return (com.t4l.visual.swing.VisualCanvasPanel) comp;
		if (comp instanceof java.awt.Container) {
			for (java.awt.Component child : ((java.awt.Container) comp).getComponents()) {
				com.t4l.visual.swing.VisualCanvasPanel p = findPanel(child, c);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	public void setHidingChildrenInTreeNodeView(boolean b) {
		hidingChildren = b;
	}

	public boolean isHidingChildrenInTreeNodeView() {
		return hidingChildren;
	}

	/** The table n lies in, or null. */
	public VisualTable getParentTable(DocumentNode n) {
		// Starts at n's parent, so a table passed as n is not its own answer, and this member's
		// own place in the tree plays no part.
		for (DocumentNode p = n.getParent(); p != null; p = p.getParent()) {
			if (p instanceof VisualTable)
				return (VisualTable) p;
		}
		return null;
	}

	/** Leaves looks and animations that change nothing out of the file. */
	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		// Default looks and default animation sequences are taken out of attributes for the write
		// and put back in the finally block, so the member is left unchanged even if writing
		// fails.
		Map<String, Object> removed = new HashMap<String, Object>();
		for (String key : getValueKeys()) {
			Object v = getValue(key);
			if ((v instanceof Look && ((Look) v).isDefault())
					|| (v instanceof ObjectAnimationSequence && ((ObjectAnimationSequence) v).isDefault())) {
				removed.put(key, v);
				attributes.put(key, null);
			}
		}
		try {
			super.outputXML(writer, rm);
		} finally {
			for (Map.Entry<String, Object> e : removed.entrySet())
				attributes.put(e.getKey(), e.getValue());
		}
	}

	// ---- making members ----

	/** The XML types that make members. */
	public static boolean supportsXMLType(String type) {
		if (type == null)
			return false;
		// Case is ignored, so "Image" and "IMAGE" both count, and any type ending in _web_object
		// counts too.
		String t = type.toLowerCase();
		return t.equals("shape") || t.equals("table") || t.equals("image") || t.equals("imageselection")
				|| t.equals("text") || t.equals("group") || t.equals("netcast") || t.equals("animation")
				|| t.equals("bubble") || t.equals("box") || t.equals("scroll") || t.equals("netcast_channel")
				|| t.equals("netcast_episode") || t.equals("swf") || t.endsWith("_web_object");
	}

	/** Whether dropped or pasted data of these flavors can become members. */
	public static boolean accepts(DataFlavor[] flavors) {
		for (DataFlavor f : flavors) {
			// Returns true as soon as one flavor is a file list, an image or a string, or has a
			// representation class that is VisualMember or a subclass of it.
			if (f.equals(DataFlavor.javaFileListFlavor) || f.equals(DataFlavor.imageFlavor)
					|| f.equals(DataFlavor.stringFlavor) || VisualMember.class.isAssignableFrom(f.getRepresentationClass()))
				return true;
		}
		return false;
	}

	/** Reads the member a loaded document holds. */
	public static VisualMember createVisualMember(DocumentNodeFactory.DocumentResource info, TaskDescription td) {
		// Handles two document forms: the streaming form with its reader and context, or otherwise
		// the older form with its resource map. Any other resource type fails the cast.
		if (info instanceof DocumentNodeFactory.StaxDocumentResource) {
			DocumentNodeFactory.StaxDocumentResource r = (DocumentNodeFactory.StaxDocumentResource) info;
			return DocumentNodeFactory.createVisualMember(r.docReader, r.loadContext, td);
		}
		DocumentNodeFactory.OldDocumentResource r = (DocumentNodeFactory.OldDocumentResource) info;
		return DocumentNodeFactory.createVisualMember(r.document, r.loadContext.getResourceMap(), td);
	}

	/**
	 * Makes members from a dropped or pasted object: a File, URL or ExtendedURL (an image or a
	 * saved member), a list of those, an Image, a String (a text box), or members (copied).
	 */
	public static VisualMember[] createVisualMember(Object obj, TaskDescription td) throws IOException {
		List<VisualMember> list = new ArrayList<VisualMember>();
		add(list, obj, td);
		return list.toArray(new VisualMember[list.size()]);
	}

	private static void add(List<VisualMember> list, Object obj, TaskDescription td) throws IOException {
		if (obj instanceof VisualMember) {
			// Members are cloned, never added as given.
			list.add((VisualMember) ((VisualMember) obj).cloneNode());
		} else if (obj instanceof VisualMember[] || obj instanceof List) {
			// Lists and member arrays recurse, so nested lists are flattened in order.
			for (Object o : obj instanceof List ? ((List<?>) obj).toArray() : (Object[]) obj)
				add(list, o, td);
		} else if (obj instanceof Image) {
			Image img = (Image) obj;
			// Drawn into a new ARGB image at least 1 by 1. An image whose size is not yet known
			// reports -1 and so gives 1 by 1.
			BufferedImage bi = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			list.add(new VisualImage(bi));
		} else if (obj instanceof String) {
			list.add(new VisualTextBox((String) obj));
		} else if (obj instanceof ExtendedURL || obj instanceof URL) {
			URL url = obj instanceof URL ? (URL) obj : ((ExtendedURL) obj).getURL();
			// A URL is tried as an image first. If no reader decodes it, it is opened as a saved
			// document, and a null result becomes an IOException.
			BufferedImage bi = ImageIO.read(url);
			if (bi != null) {
				list.add(new VisualImage(bi));
			} else {
				try {
					VisualMember m = new DocumentNodeFactory(td, true, DocumentNodeFactory.ALL_PREVIEW_PNGS, true, td).getVisualMember(url);
					if (m == null)
						throw new IOException("Unsupported file: " + url);
					list.add(m);
				} catch (IOException e) {
					// IOExceptions pass through unchanged, and any other exception is wrapped in
					// one.
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		} else if (obj instanceof File) {
			File f = (File) obj;
			// Files are tried the same way, with a decoded image named after the file. Here only
			// XMLStreamException is wrapped, so other exceptions propagate as they are.
			BufferedImage bi = ImageIO.read(f);
			if (bi != null) {
				VisualImage image = new VisualImage(bi);
				image.setName(f.getName());
				list.add(image);
			} else {
				try {
					VisualMember m = new DocumentNodeFactory(td, true, DocumentNodeFactory.ALL_PREVIEW_PNGS, true, td).getVisualMember(f);
					if (m == null)
						throw new IOException("Unsupported file: " + f);
					list.add(m);
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		} else {
			// Anything else, null included, raises an IllegalArgumentException naming the class.
			throw new IllegalArgumentException("Unsupported object: " + (obj == null ? null : obj.getClass().getName()));
		}
	}
}
