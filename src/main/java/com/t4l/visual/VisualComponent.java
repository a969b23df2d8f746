/*
 * Defines the painting contract shared by canvases and members: subclasses supply bounds, a paint
 * method and the class name of their renderer. getRenderer turns that name into a single shared
 * instance per name, created by reflection on first request. Custom rendering-hint keys tell
 * renderers whether to favour quality, whether playback or thumbnailing is under way, and whether
 * editing controls should appear. Flags such as locked, cloneable and protected live in the node's
 * value map, and each stores null for its default state so that only departures from the default
 * are kept. Two static factories turn parsed XML, in streaming or tag form, into components.
 */
package com.t4l.visual;

import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.html.Hyperlink;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A document node that can be painted: canvases and the members on them. Holds the rendering
 * hints the program's painting code reads and the shared renderers.
 */
public abstract class VisualComponent extends DocumentNode {
	private static final long serialVersionUID = 1L;

	/** How finely to render: VALUE_RESOLUTION_QUALITY asks for full detail (no cached shortcuts). */
	public static final RenderingHints.Key KEY_RESOLUTION = CustomRenderingHintsKey.getKey("VisualComponent.resolution");
	public static final Object VALUE_RESOLUTION_QUALITY = "quality";
	public static final Object VALUE_RESOLUTION_SPEED = "speed";
	/** Set while an animation plays back. */
	public static final RenderingHints.Key KEY_PLAYBACK_MODE = CustomRenderingHintsKey.getKey("VisualComponent.playbackMode");
	public static final Object VALUE_PLAYBACK_MODE_TRUE = "playback";
	/** Set while thumbnails are rendered. */
	public static final RenderingHints.Key KEY_THUMBNAIL_RENDER = CustomRenderingHintsKey.getKey("VisualComponent.thumbnail");
	public static final Object VALUE_THUMBNAIL_RENDER_TRUE = "thumbnail";
	/** Whether editing controls (handles, text carets) are painted. */
	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = CustomRenderingHintsKey.getKey("VisualComponent.includeControls");
	public static final Object VALUE_INCLUDE_CONTROLS_TRUE = "true";
	public static final Object VALUE_INCLUDE_CONTROLS_FALSE = "false";

	/** Hints for high quality rendering. */
	public static final RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
	static {
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * Keyed by renderer class name and guarded by synchronizing on the map itself in getRenderer.
	 */
	private static final Map<String, VisualComponentRenderer> renderers = new HashMap<String, VisualComponentRenderer>();

	/** The bounds in the parent's space. */
	public abstract Rectangle2D getBounds();

	public int getWidth() {
		// Rounds up, so a width of 10.2 gives 11 and a fraction of a pixel is never cut off.
		return (int) Math.ceil(getBounds().getWidth());
	}

	public int getHeight() {
		return (int) Math.ceil(getBounds().getHeight());
	}

	/** Paints this component and its children; highQuality asks for full-detail rendering. */
	public abstract void paint(Graphics2D g, boolean highQuality);

	/** The class name of the renderer that paints this component. */
	public abstract String getDefaultRendererName();

	/** The shared renderer for this component's class. */
	public VisualComponentRenderer getRenderer() {
		String name = getDefaultRendererName();
		// Lookup and creation happen under one lock, so two threads asking for the same name get
		// the same instance. A class that cannot be loaded or built makes this throw a
		// RuntimeException wrapping the cause; nothing is stored in that case, so the next call
		// tries again.
		synchronized (renderers) {
			VisualComponentRenderer r = renderers.get(name);
			if (r == null) {
				try {
					r = (VisualComponentRenderer) Class.forName(name).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				renderers.put(name, r);
			}
			return r;
		}
	}

	/** The canvas this component is on (a canvas answers itself), or null. */
	public VisualCanvas getCanvas() {
		// Starts from the component itself and walks up through its parents.
		for (DocumentNode n = this; n != null; n = n.getParent()) {
			if (n instanceof VisualCanvas)
				return (VisualCanvas) n;
		}
		return null;
	}

	public boolean isLocked() {
		return Boolean.TRUE.equals(getValue("locked"));
	}

	/** A locked component refuses moves and edits. */
	public void setLocked(boolean b) {
		// The unlocked state stores null, so only locked components carry the value.
		setValue("locked", b ? Boolean.TRUE : null);
	}

	public boolean isCloneable() {
		// Defaults to true: only an explicit FALSE blocks cloning, and setCloneable stores null
		// for true.
		return !Boolean.FALSE.equals(getValue("cloneable"));
	}

	/** Whether the user may duplicate this component. */
	public void setCloneable(boolean b) {
		setValue("cloneable", b ? null : Boolean.FALSE);
	}

	public boolean isProtected() {
		// Like locked, only an explicit TRUE counts, and setProtected stores null for false.
		return Boolean.TRUE.equals(getValue("protected"));
	}

	/** Whether the user may delete this component. */
	public void setProtected(boolean b) {
		setValue("protected", b ? Boolean.TRUE : null);
	}

	public Hyperlink getLink() {
		return (Hyperlink) getValue("link");
	}

	public void setLink(Hyperlink link) {
		setValue("link", link);
	}

	/** The links this component carries (none or one). */
	public Hyperlink[] getLinks() {
		Hyperlink link = getLink();
		// Always returns a fresh array, empty when there is no link.
		return link == null ? new Hyperlink[0] : new Hyperlink[] { link };
	}

	/** Whether the component is highlighted (as a drop target or search hit). */
	public boolean isIndicated() {
		return Boolean.TRUE.equals(getTransientValue("indicated"));
	}

	public void setIndicated(boolean b) {
		setTransientValue("indicated", b ? Boolean.TRUE : null);
	}

	@Override
	public void cache() {
		// Runs the node's own caching first and then hands this component to its renderer's cache;
		// uncache follows the same order.
		super.cache();
		getRenderer().cache(this);
	}

	@Override
	public void uncache() {
		super.uncache();
		getRenderer().uncache(this);
	}

	/** Draws the image (or its src part) stretched over dest. */
	public static void drawImage(Graphics2D g, BufferedImage image, Rectangle2D dest, Rectangle src) {
		// A missing image or destination draws nothing; a null src stands for the whole image.
		if (image == null || dest == null)
			return;
		if (src == null)
			src = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		// A zero or negative source size would divide by zero in the scale below, so it draws
		// nothing.
		if (src.width <= 0 || src.height <= 0)
			return;
		// Maps src onto dest: for src (10,10,20,20) and dest (0,0,40,40) the transform scales by 2
		// after shifting by -10, so source pixel (10,10) lands at (0,0).
		AffineTransform t = AffineTransform.getTranslateInstance(dest.getX(), dest.getY());
		t.scale(dest.getWidth() / src.width, dest.getHeight() / src.height);
		t.translate(-src.x, -src.y);
		// The whole image is drawn directly; otherwise a subimage is cut out, with its width and
		// height clamped to what remains past src.x and src.y.
		if (src.x == 0 && src.y == 0 && src.width == image.getWidth() && src.height == image.getHeight()) {
			g.drawImage(image, t, null);
		} else {
			g.drawImage(image.getSubimage(src.x, src.y, Math.min(src.width, image.getWidth() - src.x),
					Math.min(src.height, image.getHeight() - src.y)), t, null);
		}
	}

	/**
	 * Reads the component the reader sits on (or the first element after it); for a movie, its
	 * canvases. Returns null for a chapter (read by the caller) and for what membersOnly or
	 * canvasAllowed rule out.
	 */
	public static DocumentNode[] createVisualComponent(StaxDocumentReader reader, DocumentNodeParseContext context,
			boolean membersOnly, boolean canvasAllowed, TaskDescription td) {
		// The type attribute is read only when the reader sits on a start element; otherwise type
		// stays null and a node is still created.
		String type = reader.currentEvent() != null && reader.currentEvent().isStartElement()
				? com.t4l.xml.XMLUtils.getAttribute(reader.currentEvent(), "type", null)
				: null;
		// Chapters and pixie3 holders are left to the caller, which learns of them through the
		// null result.
		if (type != null && (type.equalsIgnoreCase("chapter") || type.equalsIgnoreCase("pixie3")))
			return null;
		// Because && binds tighter than ||, this reads as (membersOnly and exactly canvas) or
		// (canvases not allowed and any type ending in canvas, such as transitionCanvas, with case
		// ignored).
		if (membersOnly && "canvas".equals(type) || !canvasAllowed && type != null && type.toLowerCase().endsWith("canvas"))
			return null;
		DocumentNode n = DocumentNodeFactory.createDocumentNode(reader, context, td);
		if (n instanceof VisualComponent)
			return new DocumentNode[] { n };
		// a movie or other holder: its canvases, in order
		java.util.List<DocumentNode> canvases = new java.util.ArrayList<DocumentNode>();
		// For a holder, every descendant canvas is collected in tree order. With membersOnly set,
		// or without canvasAllowed, none is collected, and an empty result gives null.
		for (DocumentNode d : n.getDescendants()) {
			if (d instanceof VisualCanvas && canvasAllowed && !membersOnly)
				canvases.add(d);
		}
		return canvases.isEmpty() ? null : canvases.toArray(new DocumentNode[canvases.size()]);
	}

	/** The older tag form of the same: reads members and canvases, null for anything else. */
	public static VisualComponent[] createVisualComponent(XMLTag tag, Map<String, URL> resources, boolean membersOnly,
			TaskDescription td) {
		// Here the type comes only from a nested type tag. Canvas types are matched exactly, while
		// member types go through supportsXMLType, which ignores case.
		XMLTag typeTag = tag.getTag("type");
		String type = typeTag == null ? null : typeTag.getValue();
		if ("canvas".equals(type) && !membersOnly)
			return new VisualComponent[] { new VisualCanvas(tag, resources, td) };
		if ("transitionCanvas".equals(type) && !membersOnly)
			return new VisualComponent[] { new TransitionCanvas(tag, resources, td) };
		if (type == null || !VisualMember.supportsXMLType(type))
			return null;
		return new VisualComponent[] { DocumentNodeFactory.createVisualMember(tag, resources, td) };
	}
}
