/*
 * Paints a VisualMember in one of two ways. The first draws a cached bitmap "snapshot" rendered
 * earlier under a compatible transform. The second paints directly: it applies visibility, alpha,
 * the member transform, clipping and a mouse-state look, then delegates to the abstract
 * paintMember and to the children. Snapshots live in a per-member transient map keyed by
 * RenderedSnapshotInfo (device transform plus the clipped fraction of the member bounds).
 * getSnapshot reuses a covering snapshot or renders a new one, then trims the map and spills older
 * images to temporary files. Look renderings can also be stored as transient values through
 * cacheRendering/uncacheRendering, and invalidate clears both stores; snapshot state is guarded by
 * synchronizing on the member.
 */
package com.t4l.visual.renderer;

import com.bric.geom.Clipper;
import com.bric.geom.EmptyPathException;
import com.bric.geom.ShapeBounds;
import com.bric.graphics.OptimizedGraphics2D;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;

/**
 * Subclasses supply paintMember, which draws one member in its own coordinate space; everything
 * here wraps that call with caching, transforms, alpha, clipping and looks.
 */
public abstract class VisualMemberRenderer<T extends VisualMember> implements VisualComponentRenderer<T>
{
	/**
	 * Set to VALUE_TRUE on the graphics a RenderedSnapshot paints into, so nested paint calls
	 * neither look up snapshots nor run animations while building one.
	 */
	protected static RenderingHints.Key KEY_SNAPSHOT = CustomRenderingHintsKey.getKey("VisualMemberRenderer.snapshot");
	protected static Object VALUE_TRUE = "true";
	protected static Object VALUE_FALSE = "false";
	/**
	 * invalidate disposes the snapshot map only when its attribute collection is null or contains
	 * this name.
	 */
	public static final String PROPERTY_SNAPSHOT = "VisualMemberRenderer.snapshot";
	
	/**
	 * Returns 0 when there are no options or no TICK_OPTION. Since paint treats any tick >= 0 as
	 * animation, a missing tick also disables the snapshot path. A non-Number value throws
	 * ClassCastException.
	 */
	protected static final float getTick(Map<RenderOption,Object> options)
	{
		return options != null && options.containsKey(TICK_OPTION) ? ((Number)options.get(TICK_OPTION)).floatValue() : 0;
	}
	
	/**
	 * False when the map is null or the option is absent; a present value must be a Boolean.
	 */
	protected static final boolean isTopLeft(Map<RenderOption,Object> options)
	{
		if(options == null) return false;
		Object value = options.get(TOPLEFT_OPTION);
		if(value == null) return false;
		return ((Boolean)value).booleanValue();
	}
	
	protected static final boolean isPreviewMode(Map<RenderOption,Object> options)
	{
		if(options == null) return false;
		Object value = options.get(PREVIEW_MODE_OPTION);
		if(value == null) return false;
		return ((Boolean)value).booleanValue();
	}
	
	/**
	 * A null map counts as "include children", but a map without the option counts as "exclude".
	 * RenderedSnapshot passes null options, so snapshots always include children.
	 */
	protected static final boolean isIncludeChildren(Map<RenderOption,Object> options)
	{
		if(options == null) return true;
		Object value = options.get(INCLUDE_CHILDREN_OPTION);
		if(value == null) return false;
		return ((Boolean)value).booleanValue();
	}
	
	/**
	 * When true, the member is drawn as if its bounds started at (0,0), keeping its width and
	 * height.
	 */
	public static RenderOption TOPLEFT_OPTION = new RenderOption() {};
	
	//**************************************************************************
	// SNAPSHOT CACHING
	//**************************************************************************
	private boolean snapshotCachingEnabledDefault = false;
	/**
	 * Members whose rendering is not constant never use snapshots. Otherwise a per-member Boolean
	 * stored under SNAPSHOT_CACHING_ENABLED wins, and its absence falls back to the renderer-wide
	 * default.
	 */
	public boolean isSnapshotCachingEnabled(T visualMember)
	{
		if(!visualMember.isRenderingConstant()) return false;
		
		Boolean b = (Boolean) visualMember.getValue(SNAPSHOT_CACHING_ENABLED);
		if(b == null) return snapshotCachingEnabledDefault;
		return b.booleanValue();
	}
	/**
	 * Per-member override key; no value means "follow the renderer default".
	 */
	protected static final String SNAPSHOT_CACHING_ENABLED = "VisualMemberRenderer.SnapshotCachingEnabled";
	
	//**************************************************************************
	// DEPRECATED RENDERING MODE
	//**************************************************************************
	private boolean deprecatedRenderingEnabled = false;
	/**
	 * Same lookup as snapshot caching. When on, look renderings are stored via cacheRendering, and
	 * snapshots are rendered with the quality resolution hint instead of the snapshot marker.
	 */
	protected boolean isDeprecatedRenderingEnabled(T visualMember)
	{
		if(!visualMember.isRenderingConstant()) return false;
		
		Boolean b = (Boolean) visualMember.getValue(DEPRECATED_RENDERING_ENABLED);
		if(b == null) return deprecatedRenderingEnabled;
		return b.booleanValue();
	}
	protected static final String DEPRECATED_RENDERING_ENABLED = "VisualMemberRenderer.DeprecatedRenderingEnabled";
	
	/**
	 * A null member changes the renderer-wide default. For a real member, a value equal to the
	 * current default removes the override, so that member follows later default changes; only a
	 * differing value is stored.
	 */
	public void setSnapshotCachingEnabled(T visualMember, boolean b)
	{
		if(visualMember == null) snapshotCachingEnabledDefault = b;
		else
		{
			if(b == snapshotCachingEnabledDefault)
				visualMember.setValue(SNAPSHOT_CACHING_ENABLED,null,true);
			else
				visualMember.setValue(SNAPSHOT_CACHING_ENABLED,new Boolean(b),true);
		}
	}
	/**
	 * Same rules as setSnapshotCachingEnabled, applied to the deprecated-rendering flag and its
	 * default.
	 */
	protected void setDeprecatedRenderingEnabled(T visualMember, boolean b)
	{
		if(visualMember == null) deprecatedRenderingEnabled = b;
		else
		{
			if(b == deprecatedRenderingEnabled)
				visualMember.setValue(DEPRECATED_RENDERING_ENABLED,null,true);
			else
				visualMember.setValue(DEPRECATED_RENDERING_ENABLED,new Boolean(b),true);
		}
	}
	
	//**************************************************************************
	// PAINTING
	//**************************************************************************
	public void paint(Graphics2D g, T visualMember, Map<RenderOption,Object> options)
	{
		// Snapshots are scaled bitmaps, so they are skipped when the resolution hint asks for
		// quality output.
		boolean highQuality = VisualComponent.VALUE_RESOLUTION_QUALITY.equals(g.getRenderingHint(VisualComponent.KEY_RESOLUTION));
		// True while a RenderedSnapshot is rendering; using a snapshot here would recurse into
		// building snapshots of snapshots.
		boolean insideSnapshot = VALUE_TRUE.equals(g.getRenderingHint(KEY_SNAPSHOT));
		boolean topleft = isTopLeft(options);
		boolean inAnimation = getTick(options) >= 0;
		
		try
		{
			// We should use snapshots if:
			// 1) They are enabled
			// 2) We're not in high quality mode (because snapshots are a low quality system)
			// 3) We're not currently inside a snapshot rendering
			// 4) We're not in an animation sequence (because future ticks change the contents of the snapshot)
			if(!insideSnapshot && !highQuality && !inAnimation && isSnapshotCachingEnabled(visualMember)) 
			{
				// The draw will function like so:
				// 1) Lookup up the snapshot rendering for the current transform, if it exists.
				// 2) If none is available, create one.  (Try not to create too many new renderings.)
				// 3) Transform the snapshots 
				
				Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember, true);
				// The member's monitor guards its snapshot map and the in-memory/on-disk state of
				// each snapshot; getSnapshot and the cache methods lock on the same object.
				synchronized(visualMember)
				{
					// Always returns a snapshot here because creation is requested. If a
					// NonRectangularTransformException escapes, the catch below logs it and
					// control falls through to paintWithoutSnapshots.
					RenderedSnapshot rendering = getSnapshot(g,visualMember,true); // this ensures that the requested rendering exists
					
					Rectangle2D bounds = visualMember.getBounds();
					// With topleft the member is drawn at the origin, so the target rectangle
					// keeps only its size.
					if(topleft)
						bounds.setRect(0,0,bounds.getWidth(),bounds.getHeight()); 
					// The snapshot may cover only part of the member. With unitBounds
					// (0.5,0,0.5,1) and bounds (10,20,200,100), the image is drawn into
					// (110,20,100,100).
					bounds = rendering.info.clipWithUnitBounds(bounds); // only render the non-clipped region
					
					// Works on a copy so the composite change below does not leak to the caller's
					// graphics.
					g = (Graphics2D)g.create();
					try
					{
						// Try to preserve the object's alpha
						Composite origComposite = g.getComposite();
						// An existing SRC_OVER alpha is multiplied by the member alpha, e.g. 0.5 *
						// 0.8 = 0.4. Any other composite is replaced by SRC_OVER at the member
						// alpha alone.
						if(origComposite instanceof AlphaComposite && ((AlphaComposite)origComposite).getRule() == AlphaComposite.SRC_OVER)
						{
							float origAlpha = ((AlphaComposite)origComposite).getAlpha();
							float newAlpha = origAlpha * visualMember.getAlpha();
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,newAlpha));
						}
						else
							g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,visualMember.getAlpha()));
						
						// bounds.getBounds() rounds outward to whole pixels, and the snapshot
						// image is stretched into that rectangle.
						VisualComponent.drawImage(g,rendering.image,bounds.getBounds(),null);
					}
					finally
					{
						g.dispose();
						// After each draw the image is written to a temp file (first time only)
						// and released, so between paints the snapshot lives on disk; the next
						// getSnapshot reloads it.
						rendering.cache();
					}
				}
				// The snapshot replaced direct painting entirely, so paintWithoutSnapshots must
				// not run.
				return; // we stop here!
			}
		}
		catch(RectangularTransform.NonRectangularTransformException e)
		{
			// A transform the snapshot system cannot handle is reported: fully with the tree path
			// while debugging, otherwise once. Painting then falls through to the direct path.
			if(Debugger.isDebugging())
			{
				printDebugInfo(visualMember);
				e.printStackTrace();
			}
			else
				ErrorManager.printOnce(e);
		}
		catch(RuntimeException e)
		{
			// Any other failure prints the tick and the member's tree location before rethrowing,
			// so the caller still sees the exception.
			System.err.println("VMR: tick: " + getTick(options));
			printDebugInfo(visualMember);
			throw e;
		}
		
		paintWithoutSnapshots(g,visualMember,options);
	}
	
	/**
	 * Walks from the member up to the root. For each ancestor it records name, class, id and the
	 * index of the child it was reached from. Inserting at position 0 puts the root first, and
	 * each printed level is indented two more spaces, ending with the member itself.
	 */
	protected void printDebugInfo(T visualMember)
	{
		Vector<String> trace = new Vector<String>(); // this contains the location in the tree
		DocumentNode parent;
		for(DocumentNode t = visualMember; t != null; t = parent)
		{
			parent = t.getParent();
			if(parent != null)
			{
				int index = parent.getIndex(t);
				trace.insertElementAt(parent.getName() + " (" + parent.getClass().getName() + ") id = " + parent.getID() + " index = " + index,0);
			}
		}
		String indent = "";
		for(int i = 0; i < trace.size(); i++)
		{
			System.err.println("VMR: " + indent + trace.get(i));
			indent += "  ";
		}
		System.err.println("VMR: " + indent + visualMember.getName() + " (" + visualMember.getClass().getName() + ") id = " + visualMember.getID());
	}
	
	/**
	 * Prefix shared by every snapshot-map key; getTransientFamily uses it to find all such maps on
	 * a member.
	 */
	private static final String IMAGE_RENDERING_MAP = "CachedVisualMemberRenderer.imageRenderingMap";
	/**
	 * The key embeds the member's unique ID. Maps stored under any other key of this family are
	 * cleared when the family holds more than one entry, so at most one snapshot map remains
	 * afterwards. With createIfNonexistent false, a missing map is returned as null.
	 */
	protected Map<RenderedSnapshotInfo,RenderedSnapshot> getSnapshotMap(T visualMember, boolean createIfNonexistent)
	{
		String key = IMAGE_RENDERING_MAP + " for id = " + visualMember.getUniqueID();
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = (Map<RenderedSnapshotInfo,RenderedSnapshot>) visualMember.getTransientValue(key);
		if(map == null && createIfNonexistent)
		{
			map = new Hashtable<RenderedSnapshotInfo,RenderedSnapshot>();
			visualMember.setTransientValue(key,map,true);
		}
		
		Map<String,Object> allMaps = visualMember.getTransientFamily(IMAGE_RENDERING_MAP);
		if(allMaps.size() > 1)
		{
			Iterator<String> keys = allMaps.keySet().iterator();
			while(keys.hasNext())
			{
				String currentKey = keys.next();
				if(!currentKey.equals(key))
					visualMember.setTransientValue(currentKey,null,true);
			}
		}
		
		return map;
	}
	
	/**
	 * Describes what a snapshot image covers: the device transform it was rendered under and the
	 * fraction of the member bounds left visible by the clip.
	 */
	static class RenderedSnapshotInfo
	{
		/**
		 * Shared counter giving each info a creation order, which infoTimeComparator uses to break
		 * timestamp ties.
		 */
		static int idCtr = 0;
		int id = idCtr++;
		
		/**
		 * Stays -1 until getSnapshot stamps it with the current time, so an unstamped info sorts
		 * as the oldest.
		 */
		long lastUsedTimeStamp = -1;
			
		/**
		 * (0,0,1,1) means the whole member; a clip narrows it to the visible fraction.
		 */
		final Rectangle2D unitBounds = new Rectangle2D.Float(0f,0f,1f,1f); // relative to the member bounds, from 0 to 1
		final AffineTransform affineTransform;
		/**
		 * Null when RectangularTransform rejects the transform. isSubsetOf then always returns
		 * false, so such a request never reuses an existing snapshot.
		 */
		final RectangularTransform rectangularTransform;
		
		public RenderedSnapshotInfo(AffineTransform transform, Shape clip, Rectangle2D memberBounds) throws RectangularTransform.NonRectangularTransformException
		{
			// memberBounds is divided by below and later mapped through unitBounds, so it is
			// required.
			if(memberBounds == null) throw new NullPointerException();
			
			if(transform == null)
			{
				// A missing transform is treated as identity for both representations.
				affineTransform = new AffineTransform();
				rectangularTransform = new RectangularTransform();
			}
			else
			{
				RectangularTransform rt = null;
				try
				{
					rt = new RectangularTransform(transform);
				}
				catch(RectangularTransform.NonRectangularTransformException nrte)
				{
					// The failure is not fatal; the affine copy is still kept because equals
					// compares it.
					rt = null;
				}
				
				this.affineTransform = new AffineTransform(transform);
				this.rectangularTransform = rt;
			}
			
			// Clip bounds are intersected with the member bounds and expressed as fractions.
			// Member (100,100,200,50) with clip bounds (150,90,400,100) clips to (150,100,150,50),
			// giving unit bounds (0.25,0,0.75,1).
			if(clip != null)
			{
				Rectangle2D clippedBounds = MiscAWT.getBounds(clip,null,null);
				Rectangle2D clippedMemberBounds = Clipper.clipToRect(clippedBounds,memberBounds).getBounds2D();
				double w = memberBounds.getWidth();
				double h = memberBounds.getHeight();
				unitBounds.setFrame((clippedMemberBounds.getMinX()-memberBounds.getMinX())/w,
						(clippedMemberBounds.getMinY()-memberBounds.getMinY())/h,
						clippedMemberBounds.getWidth()/w,clippedMemberBounds.getHeight()/h);
			}
		}
		
		/**
		 * True when snapshot i can serve this request. i's unit bounds must contain this one's,
		 * and i must be rendered at a scale at least as large on both axes, so drawing it only
		 * shrinks pixels. A request at scale 0.5 reuses a snapshot at 1.0, but 2.0 does not.
		 * Translation is ignored, and both transforms must be rectangular.
		 */
		protected boolean isSubsetOf(RenderedSnapshotInfo i)
		{
			if(!isSubset(i.unitBounds,this.unitBounds)) return false;
			
			if(this.rectangularTransform != null && i.rectangularTransform != null)
			{
				if(this.rectangularTransform.getScaleX() > i.rectangularTransform.getScaleX()) return false;
				if(this.rectangularTransform.getScaleY() > i.rectangularTransform.getScaleY()) return false;
				return true;
			}
			else return false;
		}
		
		/**
		 * Inverse of the fraction computation in the constructor: scales the unit bounds onto r.
		 * With r (0,0,200,50) and unit (0.25,0,0.75,1), the result is (50,0,150,50).
		 */
		Rectangle2D clipWithUnitBounds(Rectangle2D r)
		{
			double w = r.getWidth();
			double h = r.getHeight();
			return new Rectangle2D.Double(r.getX() + w*unitBounds.getX(), r.getY() + h*unitBounds.getY(),
					unitBounds.getWidth()*w,unitBounds.getHeight()*h);
		}
		
		public String toString()
		{
			return "RenderingSnapshotInfo[ affineTransform = " + affineTransform + ", unitBounds = " + unitBounds + ", lastUsedTimeStamp = " + lastUsedTimeStamp + " ]";
		}
		
		/**
		 * Uses only the unit-bounds area; the whole member (1x1) hashes to 100. Infos differing
		 * only in transform share a bucket, and equals decides between them.
		 */
		public int hashCode()
		{
			return (int) (unitBounds.getWidth() * unitBounds.getHeight()*100);
		}
		
		/**
		 * Compares the affine transform and the unit bounds with small tolerances; id, timestamp
		 * and the rectangular transform do not take part.
		 */
		public boolean equals(Object obj)
		{
			if(!(obj instanceof RenderedSnapshotInfo)) return false;
			RenderedSnapshotInfo i = (RenderedSnapshotInfo) obj;
			
			// first of all, the affine transforms should be equivalent (up to 3 digits)
			if(!isEquivalent(this.affineTransform,i.affineTransform)) return false;
			
			// second, the unit bounds should be nearly equal
			if(!isEquivalent(this.unitBounds,i.unitBounds)) return false;
			
			return true; // we can ignore all else (such as rendering hints, z-order, and things lower in the tree)
		}
	}
	
	/**
	 * Direct painting path, also used to fill snapshot images. The checks run in a fixed order:
	 * text-effect animation, object animation, visibility, clip hit test, selected-only hint,
	 * alpha. Only after them come the transform, the mouse state, and either a look rendering or
	 * plain painting.
	 */
	protected void paintWithoutSnapshots(Graphics2D g, T visualMember, Map<RenderOption,Object> options)
	{
		float tick = getTick(options);
		boolean topleft = isTopLeft(options);
		boolean previewMode = isPreviewMode(options);
		boolean includeChildren = isIncludeChildren(options);
		
		boolean insideSnapshot = VALUE_TRUE.equals(g.getRenderingHint(KEY_SNAPSHOT));
		
		// An active text-effect animation takes over all painting for non-default ticks, but never
		// inside a snapshot, since snapshots hold static content.
		if(!insideSnapshot && visualMember.isTextEffectAnimationActive() && tick != VisualCanvas.DEFAULT_TICK)
		{
			visualMember.getTextEffectAnimation().paint(visualMember,tick,g,topleft,includeChildren,previewMode);
			return;
		}
		
		if(!insideSnapshot && tick != VisualCanvas.DEFAULT_TICK && visualMember.isObjectAnimationSupported() && visualMember.getObjectAnimationSequence().isEnabled())
		{
			ObjectAnimationSequence seq = visualMember.getObjectAnimationSequence();
			
			// The tick is read as a percentage of the canvas duration. Tick 50 with duration 4
			// gives time 2, which the sequence turns into a fraction, wrapping when the trigger
			// type is LOOP.
			float fraction = seq.convertToFraction(tick / 100 * visualMember.getCanvas().getDuration(),seq.getTriggerType() == ObjectAnimationSequence.TRIGGER_LOOP,visualMember.getCanvas().getDuration()); 
			seq.paint(g, visualMember, fraction);
			return;
		}
		
		// Preview mode paints members even when they are hidden.
		if(!previewMode && !visualMember.isVisible()) return;
		
		// Every return below disposes g1 first, including the two paths that throw.
		Graphics2D g1 = new OptimizedGraphics2D((Graphics2D)g.create());
		
		Rectangle r = visualMember.getBounds().getBounds();
		int tx = r.x;
		int ty = r.y;
		if(topleft)
		{
			tx = 0;
			ty = 0;
		}
		// The early hit-clip exit is tested only for direct children of the canvas, using the
		// topleft-adjusted position; nested members are always painted.
		if(visualMember.getParent() instanceof VisualCanvas && !g1.hitClip(tx,ty,r.width,r.height))
		{
			g1.dispose();
			return;
		}
		
		// Special code to handle KEY_RENDER_OBJECTS
		if(VisualMember.VALUE_RENDER_SELECTED_OBJECTS.equals(g1.getRenderingHint(VisualMember.KEY_RENDER_OBJECTS)) &&
				!visualMember.isSelected())
		{
			g1.dispose();
			return;
		}
		// An unset include-controls hint is made an explicit false before painting and children
		// see it.
		if(g1.getRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS) == null)
			g1.setRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS,VisualMember.VALUE_INCLUDE_CONTROLS_FALSE);
		
		// Alpha below 0.0001 counts as fully transparent and nothing is drawn, except in preview
		// mode.
		if(!previewMode && visualMember.getAlpha() < 0.0001f) // if its transparent, don't attempt to draw anything
		{
			g1.dispose();
			return;
		}
		
		Composite oldComposite = g1.getComposite();
		float effectiveAlpha = visualMember.getAlpha();
		// Only below full opacity and outside preview mode. An existing SRC_OVER or CLEAR
		// composite has its alpha multiplied in and its rule kept (0.6 * 0.5 = 0.3). Other
		// AlphaComposite rules and non-alpha composites throw, and a null composite gives plain
		// SRC_OVER.
		if(effectiveAlpha < 1 && !previewMode)
		{
			int renderRule = AlphaComposite.SRC_OVER;
			if(oldComposite instanceof AlphaComposite)
			{
				AlphaComposite ac = (AlphaComposite) oldComposite;
				if(ac.getRule() == AlphaComposite.SRC_OVER || ac.getRule() == AlphaComposite.CLEAR)
				{
					effectiveAlpha *= ac.getAlpha();
					renderRule = ac.getRule();
				}
				else
				{
					g1.dispose();
					throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
				}
			}
			else if(oldComposite != null)
			{
				g1.dispose();
				throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + ".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
			}
			
			g1.setComposite(AlphaComposite.getInstance(renderRule,effectiveAlpha));
		}
		
		// myTransform receives the member transform for direct painting. originalTransform keeps
		// the caller's transform for placing the look image, which already contains the member
		// transform.
		AffineTransform myTransform = new AffineTransform(g1.getTransform());
		AffineTransform originalTransform = new AffineTransform(myTransform);
		// The shift by minus the bounds origin is applied before the member transform, so the
		// member's bounds corner lands at (0,0).
		if(topleft)
		{
			Rectangle2D memberBounds = visualMember.getBounds();
			myTransform.translate(-memberBounds.getX(),-memberBounds.getY());
		}
        myTransform.concatenate(visualMember.getTransform());
        
        Shape clippingShape = visualMember.getClipping();
            
        g1.setTransform(myTransform);
        
        // An explicit KEY_MOUSE_MODE hint wins. Otherwise a mouse location inside the member gives
        // PRESSED or ROLLOVER depending on the pressed hint, with a missing pressed hint counting
        // as not pressed. Everything else stays DEFAULT.
        VisualMember.MouseState mode = VisualMember.MouseState.DEFAULT;
        VisualMember.MouseState mouseMode = (VisualMember.MouseState) g1.getRenderingHint(VisualMember.KEY_MOUSE_MODE);
        if(mouseMode != null)
        	mode = mouseMode;
        else
        {
        	Point2D mouseLoc = (Point2D) g1.getRenderingHint(VisualMember.KEY_MOUSE_LOCATION);
			Boolean pressed = (Boolean) g1.getRenderingHint(VisualMember.KEY_MOUSE_PRESSED);
			if(mouseLoc != null)
			{
				if(pressed == null)
					pressed = Boolean.FALSE;
				if(visualMember.contains(mouseLoc))
					if(pressed.booleanValue())
						mode = VisualMember.MouseState.PRESSED;
					else
						mode = VisualMember.MouseState.ROLLOVER;
			}
        }
		
		// Becomes false after a look is drawn, unless that look produced only a shadow.
		boolean needToPaintMember = true;
        // The look path paints the member and its children offscreen, then applies the look's
        // border, effects, transform and filters to that image.
        if(visualMember.isLookUsed(mode))
		{
			// Paint the member into an offscreen image and apply the look to it
			
			LookRendering rendering = null;
			// In deprecated mode a rendering stored by cacheRendering under the mouse-state key is
			// reused; a failure to restore it is logged and the look is rendered again.
			boolean cacheLooks = isDeprecatedRenderingEnabled(visualMember);
			if(cacheLooks) 
			{
				try
				{
					rendering = uncacheRendering(visualMember,"look.rendering." + mode);
				}
				catch(Exception e)
				{
					ErrorManager.println(e);
					rendering = null;
				}
			}
			
			// Don't use cached looks while a text box is being edited
			VisualTextBox vtb = getEditingTextBox(visualMember); 
			if(vtb != null && vtb.isEditing())
				rendering = null;
			
			if(rendering == null)
			{
				Look look = visualMember.getLook(mode);
				
				// The offscreen image is sized to the untransformed outline's bounds under the
				// member transform, as computed by MiscAWT.getBounds, rounded outward to whole
				// pixels.
				AffineTransform t = visualMember.getTransform();
				Shape untransformedOutline = visualMember.getUntransformedOutline(true);
				Rectangle2D bounds2D = MiscAWT.getBounds(untransformedOutline,t,null);
				Rectangle bounds = bounds2D.getBounds();
				int imageWidth = bounds.width;
				int imageHeight = bounds.height;
				
				Rectangle2D clippedBounds2D = null;
				// The clipped bounds are the clipping shape intersected with those same outline
				// bounds; they later narrow the look's corners.
				if(clippingShape != null)
				{
					Area clippingArea = new Area(clippingShape);
					Rectangle2D untransformedBounds = MiscAWT.getBounds(untransformedOutline,t,null);
					clippingArea.intersect(new Area(untransformedBounds));
					clippedBounds2D = clippingArea.getBounds2D();
				}
					
					BufferedImage bi = ImageUtilities.checkoutImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_ARGB,true);
					Graphics2D gX = bi.createGraphics();
					// The offscreen graphics gets a copy of the caller's hints, so markers such as
					// KEY_SNAPSHOT and the mouse hints carry over.
					gX.setRenderingHints((RenderingHints)g1.getRenderingHints().clone());
					// Translating by the negative integer corner first, then applying the member
					// transform, puts the member's bounds at the image origin.
					gX.translate(-bounds.x,-bounds.y);
					gX.transform(t);
					
					// Apply a clip to the paint, if needed
					gX.clip(clippingShape);
					
					paintMember(gX,visualMember,options);
					if(includeChildren)
						paintMemberChildren(gX,visualMember,options);
					gX.dispose();
					
					rendering = new LookRendering(bi,true);
					
					// Mark where the member lies inside the image
					rendering.setCorners(bounds2D.getX()-bounds.x,bounds2D.getY()-bounds.y,bounds2D.getWidth(),bounds2D.getHeight());
					
					// Clip the rendering to the stuff we know we will be drawing
						Rectangle2D imageBounds = new Rectangle2D.Double(bounds.x,bounds.y,imageWidth,imageHeight);
						// Image bounds are kept in the member's parent coordinates and used later
						// to place the finished image.
						rendering.setImageBounds(imageBounds);
						
						if(clippedBounds2D != null)
						{
							// When the look transform has its own corners, the look is cloned so
							// the member's look stays unchanged. A perspective map from the image
							// rectangle to those corners then places the clipped region's corners
							// where the look would put them.
							if(look.getTransform().hasCorners())
							{
								// Under some transforms, such as skewing, the rendering has corners that intersect in 3D.
								// This means that we should find the location of the image corners in 3D before clipping.
								look = look.clone();
								Point2D oldTL = new Point2D.Double(imageBounds.getMinX(),imageBounds.getMinY()); 
								Point2D oldTR = new Point2D.Double(imageBounds.getMaxX(),imageBounds.getMinY()); 
								Point2D oldBL = new Point2D.Double(imageBounds.getMinX(),imageBounds.getMaxY());
								Point2D oldBR = new Point2D.Double(imageBounds.getMaxX(),imageBounds.getMaxY());
								Point2D newTL = look.getTransform().getTopLeft();
								Point2D newTR = look.getTransform().getTopRight();
								Point2D newBL = look.getTransform().getBottomLeft();
								Point2D newBR = look.getTransform().getBottomRight();
								
								PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(oldTL.getX(),oldTL.getY(),oldTR.getX(),oldTR.getY(),oldBL.getX(),oldBL.getY(),oldBR.getX(),oldBR.getY(), newTL.getX(),newTL.getY(),newTR.getX(),newTR.getY(),newBL.getX(),newBL.getY(),newBR.getX(),newBR.getY());
								look.getTransform().setCorners(
										pt.transform(new Point2D.Double(clippedBounds2D.getX(),clippedBounds2D.getY()),null),
										pt.transform(new Point2D.Double(clippedBounds2D.getMaxX(),clippedBounds2D.getY()),null),
										pt.transform(new Point2D.Double(clippedBounds2D.getX(),clippedBounds2D.getMaxY()),null),
										pt.transform(new Point2D.Double(clippedBounds2D.getMaxX(),clippedBounds2D.getMaxY()),null));
							}
							// The clipped bounds are shifted into image coordinates before
							// becoming the rendering's corners.
							clippedBounds2D.setFrame(clippedBounds2D.getX()-imageBounds.getX(),clippedBounds2D.getY()-imageBounds.getY(),clippedBounds2D.getWidth(),clippedBounds2D.getHeight());
							rendering.setCorners(clippedBounds2D);
						}
					
					// A text box whose look is only a shadow or reflection gets just the effect
					// and transform. It is marked "onlyShadow" so the text itself is painted
					// normally on top afterwards.
					if(!look.getBorder().isUsed() && !look.getEdge().isUsed() &&
							look.getEffect().isUsed() && (look.getEffect().isShadow() || look.getEffect().isReflection()) &&
							!look.getMask().isUsed() && !look.getImageFilter().isUsed() &&
							visualMember instanceof VisualTextBox)
					{
						look.getEffect().apply(rendering,false);
						look.getTransform().apply(rendering);
						rendering.set("onlyShadow",Boolean.TRUE);
					}
					else
					{
						LookTransform lt = look.getTransform();
						// A cornered transform whose top-left and bottom-right are within 1 pixel
						// has collapsed, so the look is not applied.
						boolean hasContent = !lt.hasCorners() || lt.getTopLeft().distance(lt.getBottomRight()) > 1;
						
						if(hasContent)
							look.apply(rendering);
					}
					
					// Stored under the mouse-state key so the next deprecated-mode paint can
					// restore it instead of re-rendering.
					if(cacheLooks)
						cacheRendering(visualMember, rendering, "look.rendering." + mode);
			}
			
			BufferedImage bi = rendering.getImage(true);
			
			// Paint the rendered image
			Graphics2D g2 = (Graphics2D) g1.create();
			try
			{
				// The image bounds already include the member transform, so the caller's original
				// transform is used rather than myTransform.
				g2.setTransform(originalTransform);
				Rectangle2D imageBounds = rendering.getImageBounds();
				
				float memberDX = (float) visualMember.getBounds().getX();
				float memberDY = (float) visualMember.getBounds().getY();
				if(topleft)
				{
					// Mirrors the topleft shift used for direct painting, so the look image lines
					// up with the member drawn at the origin.
					g2.translate(-memberDX,-memberDY);
				}
				
				VisualComponent.drawImage(g2,bi,imageBounds,null);
				
				if(topleft)
					g2.translate(memberDX,memberDY);
			}
			finally
			{
				// After drawing, the rendering drops its image reference and flushes.
				rendering.setImage(null,true);
				rendering.flush();
				g2.dispose();
			}
			
			needToPaintMember = Boolean.TRUE.equals(rendering.get("onlyShadow")); // when the look only rendered a shadow, the member itself still has to be painted
		}
		
		if(needToPaintMember)
		{
			// The clip is applied only on the direct path; the look path clipped its offscreen
			// graphics instead.
			if(clippingShape != null)
			{
				clip(g1,visualMember,clippingShape);
			}
			
			paintMember(g1,visualMember,options);
			if(includeChildren)
				paintMemberChildren(g1,visualMember,options);
		}
		
		g1.dispose();
	}
	
	/**
	 * Draws only the member itself. The graphics is already transformed, composited and clipped,
	 * and children are painted separately by paintMemberChildren.
	 */
	public abstract void paintMember(Graphics2D g, T visualMember, Map<RenderOption,Object> options);
	
	/**
	 * Shared one-pixel stroke used to outline the clip while a text box is being edited.
	 */
	private static BasicStroke thinStroke = new BasicStroke(1);
	/**
	 * While a text box is being edited, the clip is not applied; its intersection with the box
	 * bounds is outlined in gray so the whole text stays visible. Otherwise the graphics clip is
	 * narrowed to the clipping shape.
	 */
	protected void clip(Graphics2D g, T visualMember, Shape clippingShape)
	{
		if(visualMember instanceof VisualTextBox)
		{
			VisualTextBox vtb = (VisualTextBox) visualMember;
			if(vtb.isEditing() && clippingShape != null)
			{
				// While editing, outline the clipping instead of applying it
				g.setStroke(thinStroke);
				g.setColor(Color.gray);
				Area area = new Area(clippingShape);
				Area bounds = new Area(vtb.getBounds(false,false));
				area.intersect(bounds);
				g.draw(area);
				return;
			}
		}
		g.clip(clippingShape);
	}
	
	/**
	 * Depth-first search starting with the node itself; returns the first text box found in
	 * editing mode, or null.
	 */
	private static VisualTextBox getEditingTextBox(DocumentNode n)
	{
		if(n instanceof VisualTextBox && ((VisualTextBox)n).isEditing())
			return (VisualTextBox) n;
		
		for(int i = 0; i < n.getChildCount(); i++)
		{
			VisualTextBox vtb = getEditingTextBox(n.getChildAt(i));
			if(vtb != null) return vtb;
		}
		
		return null;
	}
    
	//**************************************************************************
	// PAINT UTILITIES
	//**************************************************************************
	public void paintMemberChildren(Graphics2D g, T visualMember, Map<RenderOption,Object> options)
	{
		for(int i = 0; i < visualMember.getChildCount(); i++)
        {
			VisualMember child = (VisualMember) visualMember.getChildAt(i);
			boolean wasCached = child.isCached();
			
            Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				child.paint(getTick(options),g2,isTopLeft(options),isIncludeChildren(options),isPreviewMode(options));
			}
			finally
			{
				g2.dispose();
				// restore the child's cached state
				if(wasCached) child.cache();
			}
        }
	}
	
	//**************************************************************************
	// SNAPSHOTS
	//**************************************************************************
	class RenderedSnapshot
	{
		/**
		 * Null while the snapshot is held only on disk; file holds the disk copy once one has been
		 * written.
		 */
		BufferedImage image;
		VisualMember member;
		File file;
		final RenderedSnapshotInfo info;
		/**
		 * Set by dispose; the image and file are released by then.
		 */
		boolean disposed = false;
		
		/**
		 * Renders the member once under the info's transform. The clipped member bounds are pushed
		 * through the rectangular transform and rounded to an integer rectangle of at least 1x1.
		 * The image is cleared, then painted through paintWithoutSnapshots with translation so the
		 * rectangle's corner is the image origin.
		 */
		@SuppressWarnings("unchecked")
		public RenderedSnapshot(T visualMember, RenderedSnapshotInfo info, RenderingHints hints)
		{
			this.info = info;
			
			Rectangle2D bounds = visualMember.getBounds();
			
			// apply the clip
			bounds = info.clipWithUnitBounds(bounds);
			
			// transform the bounds
			GeneralPath path = new GeneralPath();
			path.append(bounds,false);
			if(info.rectangularTransform != null)
				path.transform(info.rectangularTransform.createAffineTransform());
			
			Rectangle renderedBounds;
			try
			{
				// Width and height are forced to at least 1 so a degenerate member still yields a
				// valid image.
				renderedBounds = ShapeBounds.getBounds(path).getBounds().getBounds();
				if(renderedBounds.width < 1) renderedBounds.width = 1; // avoid empty images
				if(renderedBounds.height < 1) renderedBounds.height = 1;
			}
			catch(EmptyPathException e)
			{
				throw e;
			}
			
			image = ImageUtilities.checkoutImage(renderedBounds.width,renderedBounds.height);
			
			Graphics2D g = image.createGraphics();
			// Clearing first makes every pixel start transparent whatever the checked-out image
			// held.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0,0,image.getWidth(),image.getHeight());
			g.clipRect(0,0,image.getWidth(),image.getHeight());			
			g.setComposite(AlphaComposite.SrcOver);
            // setRenderingHints replaces all hints, so the snapshot marker must be set after this
            // call.
            g.setRenderingHints(hints);
			
			g.translate(-renderedBounds.x,-renderedBounds.y);
			if(info.rectangularTransform != null)
				g.transform(info.rectangularTransform.createAffineTransform());
			
			// Either branch makes the nested paint skip the snapshot path: one through the
			// insideSnapshot check, the other through the highQuality check.
			if(!isDeprecatedRenderingEnabled(visualMember))
				g.setRenderingHint(KEY_SNAPSHOT,VALUE_TRUE);
			else g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
			// Null options mean tick 0, topleft false, preview false and children included.
			VisualMemberRenderer.this.paintWithoutSnapshots(g,visualMember,null);
			g.dispose();
		}
		
		/**
		 * "Cached" here means the image has been moved out of memory.
		 */
		boolean isCached()
		{
			return image == null;
		}
		
		/**
		 * The first call writes the image to a new temp file and releases it, releasing it even
		 * when writing fails. A later call with a file only releases the image, and a call with
		 * neither image nor file throws IllegalStateException. A write failure resets file to null
		 * and rethrows wrapped in a RuntimeException.
		 */
		void cache()
		{
			if(image != null && file == null)
			{
				try
				{
					file = FileManager.createTempFile(-1,null,"rendering","img",true);
					MiscAWT.cache(image,file);
				}
				catch(IOException e)
				{
					RuntimeException e2 = new RuntimeException();
					e2.initCause(e);
					file = null;
					throw e2;
				}
				finally
				{
					ImageUtilities.checkinImage(image);
					image = null;
				}
			}
			else if(image != null && file != null)
			{
				// already written to disk; just release the image
				ImageUtilities.checkinImage(image);
				image = null;
			}
			else if(image != null || file == null)
				throw new IllegalStateException();
		}
		
		/**
		 * Returns the image to ImageUtilities and deletes the temp file; calling it twice does
		 * nothing more.
		 */
		void dispose()
		{
			if(image != null)
			{
				ImageUtilities.checkinImage(image);
				image = null;
			}
			
			if(file != null)
			{
				file.delete();
				file = null;
			}
			
			disposed = true;
		}
		
		/**
		 * Fallback so a snapshot dropped without dispose still releases its image and deletes its
		 * file when collected.
		 */
		@Override
		protected void finalize()
		{
			dispose();
		}
		
		/**
		 * Reloads the image from its file when it is not in memory; without a file it throws
		 * IllegalStateException. Read errors are wrapped in a RuntimeException.
		 */
		void uncache()
		{
			if(image == null)
			{
				if(image != null || file == null) throw new IllegalStateException();
				
				try
				{
					image = MiscAWT.uncache(null,file);
				}
				catch(IOException e)
				{
					RuntimeException e2 = new RuntimeException();
					e2.initCause(e);
					throw e2;
				}
			}
		}
	}
	
	/**
	 * Orders infos by last use, least recent first; equal timestamps fall back to creation order
	 * so the ordering stays total.
	 */
	static Comparator<RenderedSnapshotInfo> infoTimeComparator = new Comparator<RenderedSnapshotInfo>()
	{
		public int compare(RenderedSnapshotInfo i1, RenderedSnapshotInfo i2)
		{
			if(i1.lastUsedTimeStamp < i2.lastUsedTimeStamp) return -1;
			if(i1.lastUsedTimeStamp > i2.lastUsedTimeStamp) return 1;
			return i1.id - i2.id; // just use the invocation order to make sure that we implement the Comparator correctly.
		}		
	};
	
	/**
	 * Upper bound on snapshots kept per member; getSnapshot disposes the least recently used
	 * beyond this.
	 */
	private static final int MAX_RENDERINGS = 3;
	
	/** Returns the snapshot that covers the current transform and clip, creating it if requested. */
	protected VisualMemberRenderer<T>.RenderedSnapshot getSnapshot(Graphics2D g, T visualMember, boolean createIfNotAvailable) throws RectangularTransform.NonRectangularTransformException
	{
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember, true);
		
		// Built from the requesting graphics, so the lookup matches its current transform and
		// clip.
		RenderedSnapshotInfo info = new RenderedSnapshotInfo(g.getTransform(),g.getClip(),visualMember.getBounds());
    RenderedSnapshot snapshot = null; 
    
		synchronized(visualMember)
		{
			Iterator<RenderedSnapshotInfo> keys = map.keySet().iterator();
			while(keys.hasNext())
			{
				RenderedSnapshotInfo key = keys.next();
				
				// Any stored snapshot covering the request qualifies. One already in memory is
				// preferred over one on disk, and among equals the one met later in iteration
				// wins.
				if(info.isSubsetOf(key))
				{
					RenderedSnapshot value = map.get(key);
					if(snapshot == null)
						snapshot = value;
					else if(snapshot.isCached() && !value.isCached())
						snapshot = value;
					else if(!snapshot.isCached() && value.isCached())
					{		
						// keep the uncached snapshot we already have
					}
					else
						snapshot = value;
				}
			}
			
			// Without a match a new snapshot is rendered and stored under this request's info.
			if(snapshot == null && createIfNotAvailable)
			{
				snapshot = new RenderedSnapshot(visualMember,info,g.getRenderingHints());
				map.put(info,snapshot);
			}
			else if(snapshot != null && snapshot.isCached()) 
			{
				snapshot.uncache();
			}
			
			if(snapshot != null)
				snapshot.info.lastUsedTimeStamp = System.currentTimeMillis();
			
			// Runs when more than 2 snapshots are in memory or more than 3 are stored. Walking
			// least recently used first, entries are removed and disposed while the map exceeds
			// MAX_RENDERINGS. After that, older in-memory ones are spilled to disk, never the one
			// being returned. Five stored entries lose their two oldest.
			int uncachedSnapshots = countUncachedSnapshots(visualMember);
			if(uncachedSnapshots > 2 || map.size() > MAX_RENDERINGS)
			{
				List<RenderedSnapshotInfo> keyList = new ArrayList<RenderedSnapshotInfo>();
				Iterator<RenderedSnapshotInfo> iter = map.keySet().iterator();
				while(iter.hasNext())
					keyList.add(iter.next());
				Collections.sort(keyList,infoTimeComparator); // oldest first
				for(int i = 0; i < keyList.size(); i++)
				{
					RenderedSnapshotInfo key = keyList.get(i);
					if(map.size() > MAX_RENDERINGS)
					{
						RenderedSnapshot t = map.remove(key);
						if(t != null) t.dispose();
					}
					else if(uncachedSnapshots > 2)
					{
						RenderedSnapshot t = map.get(key);
						if(t != null && !t.isCached() && t != snapshot)
						{
							t.cache();
							uncachedSnapshots--;
						}
					}
				}
			}
		}
		
		return snapshot;
	}
	
	/**
	 * Counts snapshots whose images are in memory; 0 when the member has no map.
	 */
	protected int countUncachedSnapshots(T visualMember)
	{
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember, false);
		if(map == null) return 0;
		
		synchronized(visualMember)
		{
			Iterator<RenderedSnapshotInfo> keys = map.keySet().iterator();
			int uncachedCounter = 0;
			while(keys.hasNext())
			{
				RenderedSnapshotInfo key = keys.next();
				RenderedSnapshot snapshot = map.get(key);
				if(snapshot != null && !snapshot.isCached()) uncachedCounter++;
			}
			
			return uncachedCounter;
		}
	}
	
	//**************************************************************************
	// CACHING
	//**************************************************************************
	public void cache(T visualMember)
	{
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember, false);
		if(map != null)
		{
			synchronized(visualMember)
			{
				// cache every snapshot
				Iterator<RenderedSnapshotInfo> keys = map.keySet().iterator();
				while(keys.hasNext())
				{
					RenderedSnapshot snapshot = map.get(keys.next());
					if(snapshot != null) snapshot.cache();
				}
			}
		}
	}
	
	/**
	 * Reloads only the most recently used snapshot, the last after sorting by infoTimeComparator;
	 * an empty map does nothing.
	 */
	public void uncache(T visualMember)
	{
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember, false);
		if(map != null)
		{
			// uncache the last item just used
			synchronized(visualMember)
			{
				List<RenderedSnapshotInfo> keys = new ArrayList<RenderedSnapshotInfo>();
				Iterator<RenderedSnapshotInfo> iter = map.keySet().iterator();
				while(iter.hasNext())
					keys.add(iter.next());
				if(keys.isEmpty()) return;
				Collections.sort(keys,infoTimeComparator);
				RenderedSnapshotInfo lastKey = keys.get(keys.size()-1);
				RenderedSnapshot snapshot = map.get(lastKey);
				if(snapshot != null) snapshot.uncache();
			}
		}
	}
	
	/**
	 * Folds every snapshot's state through combine, stopping early at PARTIAL because combine
	 * never leaves it. No map or an empty map gives NOT_APPLICABLE.
	 */
	public CachedState isCached(T visualMember)
	{
		Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember,false);
		CachedState sumState = CachedState.NOT_APPLICABLE;
		if(map != null)
		{			
			synchronized(visualMember)
			{
				Iterator<RenderedSnapshotInfo> keys = map.keySet().iterator();
				while(keys.hasNext() && !sumState.equals(CachedState.PARTIAL))
				{
					RenderedSnapshot snapshot = map.get(keys.next());
					if(snapshot != null && snapshot.isCached())
						sumState = combine(sumState,CachedState.NOT_IN_MEMORY);
					else sumState = combine(sumState,CachedState.IN_MEMORY);
				}
			}
		}
		
		return sumState;
	}
	
    /**
     * Stored look renderings for all three mouse states are always dropped. Snapshots are disposed
     * and the map cleared only when attributes is null or names PROPERTY_SNAPSHOT.
     */
    public void invalidate(T visualMember, Collection<String> attributes)
    {
		cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.PRESSED);
		cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.DEFAULT);
		cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.ROLLOVER);
		
    	if(attributes == null || attributes.contains(PROPERTY_SNAPSHOT))
    	{
			Map<RenderedSnapshotInfo,RenderedSnapshot> map = getSnapshotMap(visualMember,false);
			if(map != null)
			{
				// clear the map 
				synchronized(visualMember)
				{
					if(map.size() > 0)
					{
						Iterator<RenderedSnapshotInfo> keys = map.keySet().iterator();
						while(keys.hasNext())
						{
							RenderedSnapshot snapshot = map.get(keys.next());
							if(snapshot != null) snapshot.dispose();
						}
						map.clear();
					}
				}
			}
        }
    }
	
	//**************************************************************************
	// LOOK RENDERING
	//**************************************************************************
	protected void cacheRendering(T visualMember, LookRendering r, String key)
	{
		// Write the properties of the look rendering into a table and cache that
		if(r == null)
		{
			visualMember.setTransientValue(key + ".image",null,true);
			visualMember.setTransientValue(key + ".points",null,true);
			visualMember.setTransientValue(key + ".bounds",null,true);
			visualMember.setTransientValue(key + ".properties",null,true);
		}
		else
		{
			BufferedImage bi = r.getImage(true);
			try
			{
				Map<String,Object> properties = r.getProperties();
				Iterator<String> i = properties.keySet().iterator();
				StringBuffer sb = new StringBuffer();
				while(i.hasNext())
				{
					String property = i.next();
					sb.append(property);
					sb.append(" = ");
					sb.append(properties.get(property));
					sb.append(" ");
				}	
				visualMember.setTransientValue(key + ".properties",sb.toString(),true);

				File file = visualMember.cache(bi,key,key,true);
				visualMember.setTransientValue(key + ".image",file.getAbsolutePath(),true);
				visualMember.setTransientValue(key + ".bounds",r.getImageBounds(),true);
				SerializablePoint2D[] array = new SerializablePoint2D[] { new SerializablePoint2D(r.getTopLeft()), new SerializablePoint2D(r.getTopRight()), new SerializablePoint2D(r.getBottomLeft()), new SerializablePoint2D(r.getBottomRight()) };
				visualMember.setTransientValue(key + ".points",array,true);
			}
			catch(IOException e)
			{
				throw new RuntimeException(e.getMessage());
			}
		}
	}
	
	/**
	 * Returns null unless image path, bounds and corner points were all stored. Property strings
	 * "true"/"false" are turned back into Booleans, so the onlyShadow test in
	 * paintWithoutSnapshots still matches after a round trip. Corner order mirrors cacheRendering.
	 */
	protected LookRendering uncacheRendering(T visualMember, String key)
	{
		String filePath = (String) visualMember.getTransientValue(key + ".image");
		Rectangle2D bounds = (Rectangle2D) visualMember.getTransientValue(key + ".bounds");
		Point2D[] array = (Point2D[]) visualMember.getTransientValue(key + ".points");
		if(filePath != null && bounds != null && array != null)
		{
			File file = new File(filePath);
			String propertiesValue = (String) visualMember.getTransientValue(key + ".properties");
			Hashtable<String,String> properties = MiscIO.readTable(propertiesValue);
			try
			{
				BufferedImage bi = MiscAWT.uncache(null,file);
				LookRendering rendering = new LookRendering(bi,true);
				rendering.setTopLeft(array[0]);
				rendering.setTopRight(array[1]);
				rendering.setBottomLeft(array[2]);
				rendering.setBottomRight(array[3]);
				rendering.setImageBounds(bounds);
				
				Enumeration<String> keys = properties.keys();
				while(keys.hasMoreElements())
				{
					String property = keys.nextElement();
					String value = properties.get(property);
					if(value.equalsIgnoreCase("true"))
						rendering.set(property,Boolean.TRUE);
					else if(value.equalsIgnoreCase("false"))
						rendering.set(property,Boolean.FALSE);
					else
						rendering.set(property,value);
				}
				
				return rendering;
			}
			catch(Exception e)
			{
				RuntimeException e2 = new RuntimeException();
				e2.initCause(e);
				throw e2;
			}
		}
		else return null;
	}
	
	//**************************************************************************
	// UTILITIES
	//**************************************************************************
	protected CachedState combine(CachedState stateA, CachedState stateB)
	{
		if(stateA == null)
			throw new NullPointerException();
		if(stateB == null)
			throw new NullPointerException();
		
		if(CachedState.NOT_APPLICABLE.equals(stateA))
	    	return stateB;
		if(CachedState.NOT_APPLICABLE.equals(stateB))
	    	return stateA;
	    if(CachedState.IN_MEMORY.equals(stateA) && CachedState.IN_MEMORY.equals(stateB))
	    	return CachedState.IN_MEMORY;
	    if(CachedState.NOT_IN_MEMORY.equals(stateA) && CachedState.NOT_IN_MEMORY.equals(stateB))
	    	return CachedState.NOT_IN_MEMORY;
	    return CachedState.PARTIAL;
	}
	
	//**************************************************************************
	// UTILITIES
	//**************************************************************************
	protected static boolean isEquivalent(AffineTransform t1, AffineTransform t2)
	{
		return Math.abs(t1.getScaleX() - t2.getScaleX()) < 0.001 &&
			Math.abs(t1.getScaleY() - t2.getScaleY()) < 0.001 &&
			Math.abs(t1.getShearX() - t2.getShearX()) < 0.001 &&
			Math.abs(t1.getShearY() - t2.getShearY()) < 0.001 &&
			Math.abs(t1.getTranslateX() - t2.getTranslateX()) < 0.00001 &&
			Math.abs(t1.getTranslateY() - t2.getTranslateY()) < 0.00001;
	}
	
	/**
	 * Same tolerances as the affine version, without shear terms since a RectangularTransform has
	 * only scale and translation.
	 */
	protected static boolean isEquivalent(RectangularTransform t1, RectangularTransform t2)
	{
		return Math.abs(t1.getScaleX() - t2.getScaleX()) < 0.001 &&
			Math.abs(t1.getScaleY() - t2.getScaleY()) < 0.001 &&			
			Math.abs(t1.getTranslateX() - t2.getTranslateX()) < 0.00001 &&
			Math.abs(t1.getTranslateY() - t2.getTranslateY()) < 0.00001;
	}
	
	/**
	 * Each edge may differ by less than 0.0001, so (0,0,1,1) and (0.00005,0,1,1) count as equal.
	 */
	protected static boolean isEquivalent(Rectangle2D r1, Rectangle2D r2)
	{
		return Math.abs(r1.getMinX() - r2.getMinX()) < 0.0001 &&
			Math.abs(r1.getMaxX() - r2.getMaxX()) < 0.0001 &&
			Math.abs(r1.getMinY() - r2.getMinY()) < 0.0001 &&
			Math.abs(r1.getMaxY() - r2.getMaxY()) < 0.0001;
	}
	
	/** returns true if inner is a subset of outer */
	protected static boolean isSubset(Rectangle2D outer, Rectangle2D inner)
	{
		// Each side is allowed 0.0001 of slack, so identical rectangles count as subsets despite
		// the strict comparisons.
		return outer.getMinX() - 0.0001 < inner.getMinX() && outer.getMaxX() + 0.0001 > inner.getMaxX() &&
			outer.getMinY() - 0.0001 < inner.getMinY() && outer.getMaxY() + 0.0001 > inner.getMaxY();
	}
	
	/**
	 * Compares two paths segment by segment: types must match and coordinates must agree within
	 * 0.0001. SEG_CLOSE compares no coordinates, and both iterators must end together.
	 */
	protected static boolean isEquivalent(Shape shape1, Shape shape2)
	{
		PathIterator p1 = shape1.getPathIterator(null);
		PathIterator p2 = shape2.getPathIterator(null);
		float[] f1 = new float[6];
		float[] f2 = new float[6];
		
		while(!p1.isDone() && !p2.isDone())
		{
			int k1 = p1.currentSegment(f1);
			int k2 = p2.currentSegment(f2);
			if(k1 != k2) return false;
			
			int size = 0;
			if(k1 == PathIterator.SEG_LINETO || k1 == PathIterator.SEG_MOVETO)
				size = 2;
			else if(k1 == PathIterator.SEG_QUADTO)
				size = 4;
			else if(k1 == PathIterator.SEG_CUBICTO)
				size = 6;

			for(int i = 0; i < size; i++)
				if(Math.abs(f1[i] - f2[i]) > 0.0001) return false;

			p1.next();
			p2.next();
		}
		
		// we need to make sure that paths were not close only because of a premature end statement
		if(p1.isDone() && p2.isDone())
			return true;
		return false;
	}
}
