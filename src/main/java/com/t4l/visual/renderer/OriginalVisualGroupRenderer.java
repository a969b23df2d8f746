/*
 * Renders a group's children once into an off-screen ARGB image sized in device pixels, and on
 * later paints draws that image instead of painting the children again, except when detailed
 * output is requested or the group's rendering is not constant. The image, the transform it was
 * drawn with, its device rectangle and the last clipping are kept as transient values on the
 * group, and each method here reads and writes them under the group's cache lock. cache stores the
 * image in a temp file and releases it with checkinImage, uncache reads it back, and invalidate
 * drops both so the next paint renders afresh.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class OriginalVisualGroupRenderer extends BasicAbstractVisualGroupRenderer {
    // constructor ----------------------------------------------------------
    public OriginalVisualGroupRenderer() {
        setDeprecatedRenderingEnabled(null, true);
    }

    // renderer -------------------------------------------------------------
    // cache -------------------------------------
    @Override
    public void cache(AbstractVisualGroup visual) {
        // The same lock guards paintMemberChildren, uncache and invalidate, so the image and its
        // file reference never change halfway through one of them.
        synchronized (visual.getCacheLock()) {
            BufferedImage cache = (BufferedImage) visual.getTransientValue(CACHE_IMAGE_KEY);
            File file = (File) visual.getTransientValue(CACHE_IMAGE_FILE);
            // The file is written only once. Invalidation and repainting delete it, so an existing
            // file still holds the current image.
            if (file == null) {
                try {
                    // The new file is remembered on the group so later cache calls skip the write
                    // and uncache can read it back.
                    file = FileManager.createTempFile(-1L, null, "group", "img", true);
                    MiscAWT.cache(cache, file);
                    visual.setTransientValue(CACHE_IMAGE_FILE, file, true);
                } catch (IOException e) {
                    // The IOException is rethrown unchecked, with no message of its own, and the
                    // original kept as its cause.
                    RuntimeException wrapper = new RuntimeException();
                    wrapper.initCause(e);
                    throw wrapper;
                }
            }
            // The in-memory image is released and its key cleared, so isCached reports
            // NOT_IN_MEMORY until uncache or a paint supplies an image again.
            ImageUtilities.checkinImage(cache);
            visual.setTransientValue(CACHE_IMAGE_KEY, null, true);
        }
        super.cache(visual);
    }

    @Override
    public void uncache(AbstractVisualGroup visual) {
        // The finally block runs super.uncache on every path, including the early return and a
        // failed read.
        try {
            synchronized (visual.getCacheLock()) {
                BufferedImage cache = (BufferedImage) visual.getTransientValue(CACHE_IMAGE_KEY);
                // An image that is still in memory needs no reload.
                if (cache != null) {
                    return;
                }
                File file = (File) visual.getTransientValue(CACHE_IMAGE_FILE);
                // Without a file the image stays null, and the next paint takes the render branch
                // and builds a new one.
                if (file != null) {
                    try {
                        cache = MiscAWT.uncache(null, file);
                        visual.setTransientValue(CACHE_IMAGE_KEY, cache, true);
                    } catch (IOException e) {
                        RuntimeException wrapper = new RuntimeException();
                        wrapper.initCause(e);
                        throw wrapper;
                    }
                }
            }
        } finally {
            super.uncache(visual);
        }
    }

    /**
     * Deletes the file that was used to store the cache image
     */
    @Override
    public void invalidate(AbstractVisualGroup visual, Collection<String> propertyNames) {
        // The inherited invalidation runs first, then both the file and the in-memory image are
        // dropped, so the next paint cannot reuse stale pixels.
        super.invalidate(visual, propertyNames);
        synchronized (visual.getCacheLock()) {
            File file = (File) visual.getTransientValue(CACHE_IMAGE_FILE);
            if (file != null) {
                file.delete();
            }
            visual.setTransientValue(CACHE_IMAGE_FILE, null, true);
            BufferedImage cache = (BufferedImage) visual.getTransientValue(CACHE_IMAGE_KEY);
            ImageUtilities.checkinImage(cache);
            visual.setTransientValue(CACHE_IMAGE_KEY, null, true);
        }
    }


    // paint --------------------------------------
    // variables for painting caching -------------------------
    private boolean debug = false;
    /**
     * Transient-value keys for the cached image and the temp file holding it, private to this
     * renderer.
     */
    private static final String CACHE_IMAGE_KEY = "OriginalVisualGroupRenderer.cacheImageKey";
    private static final String CACHE_IMAGE_FILE = "OriginalVisualGroupRenderer.cacheImageFile";

    /**
     * Shared transform used only to reset a graphics context to device space.
     */
    private static AffineTransform identityTransform = new AffineTransform();
    /**
     * Holds the last clipped bounds, in the caller's user space, that the image was checked
     * against.
     */
    public static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
    /**
     * Holds the device-space rectangle the image was last drawn into.
     */
    public static final String CACHED_IMAGE_DEST = "cached image clipping";
    /**
     * Holds the transform that was in effect when the image was rendered.
     */
    public static final String CACHED_IMAGE_TRANSFORM = "cached image transform";
    /**
     * Read as an extra translation when drawing from the image; each re-render resets this and
     * CACHED_IMAGE_DX to null, and a null is read as 0.
     */
    public static final String CACHED_IMAGE_DY = "cached image dy";
    public static final String CACHED_IMAGE_DX = "cached image dx";

    /**
     * Either paints the children directly through the superclass or goes through the cached image,
     * re-rendering it when the clipping, scale or needed size has changed.
     */
    @Override
    public void paintMemberChildren(Graphics2D g,
                                    AbstractVisualGroup group,
                                    Map<VisualComponentRenderer.RenderOption, Object> options) {
        // Everything below runs under the cache lock, so cache, uncache and invalidate cannot swap
        // the image in mid-paint.
        synchronized (group.getCacheLock()) {
            // Read before the try so the finally block stores whatever image this call ends with,
            // including null after the image is released.
            BufferedImage cache = (BufferedImage) group.getTransientValue(OriginalVisualGroupRenderer.CACHE_IMAGE_KEY);
            try {
                // get rendering quality
                Graphics2D gc = g;
                Object resolution = gc.getRenderingHint(VisualComponent.KEY_RESOLUTION);
                Object mode = gc.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE);
                Object thumbnailRender = gc.getRenderingHint(VisualComponent.KEY_THUMBNAIL_RENDER);
                boolean dirty = group.isDirty();
                // The hint is compared by identity with the shared TRUE constant.
                boolean isThumbnail = (thumbnailRender != null) && (thumbnailRender == VisualComponent.VALUE_THUMBNAIL_RENDER_TRUE);
                // Alpha below 0.99 counts as translucent only when the parent is a VisualGroup.
                boolean translucentInVisualGroup = (group.getParent() instanceof VisualGroup) && (group.getAlpha() < 0.99);
                // Direct painting happens when quality resolution is asked for and the group is
                // not translucent inside a VisualGroup, or whenever rendering is not constant; a
                // translucent nested group still goes through the image even at quality
                // resolution.
                if ((resolution != null && resolution.equals(VisualComponent.VALUE_RESOLUTION_QUALITY) && !translucentInVisualGroup) || !group.isRenderingConstant()) {
                    if (debug) {
                        System.out.println("PAINTING " + this + " (" + group.getUniqueID() + ") with detail");
                    }
                    super.paintMemberChildren(g, group, options);
                    return;
                }
                // rendering in low-resolution
                gc = (Graphics2D) g.create();
                // get the relevant clipping
                Rectangle2D untransformedBounds = group.getUntransformedBounds();
                // Both bounds and clip are in g's current user space, so their intersection is the
                // visible part of the group before the transform.
                Shape clip = gc.getClip();
                Rectangle2D untransformedClippedBounds = untransformedBounds;
                if (clip != null) {
                    Rectangle2D untransformedClipping = gc.getClip().getBounds2D();
                    untransformedClippedBounds = untransformedBounds.createIntersection(untransformedClipping);
                }
                // compare current clipping to old clipping
                Rectangle2D lastUntransformedClippedBounds = (Rectangle2D) group.getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
                boolean overlap = false;
                if (lastUntransformedClippedBounds != null) {
                    // A tolerance of 0.01 on each side absorbs rounding: last bounds (0,0,100,50)
                    // become (-0.01,-0.01,100.02,50.02), so new bounds of (0,0,100.005,50) still
                    // count as contained and do not force a re-render.
                    Rectangle2D expanded = new Rectangle2D.Double(lastUntransformedClippedBounds.getX() - 0.01,
                            lastUntransformedClippedBounds.getY() - 0.01,
                            lastUntransformedClippedBounds.getWidth() + 0.02,
                            lastUntransformedClippedBounds.getHeight() + 0.02);
                    if (expanded.contains(untransformedClippedBounds)) {
                        overlap = true;
                    }
                }
                // The stored clipping changes only when the new one falls outside it, so a smaller
                // clip inside a larger earlier one keeps the earlier, larger record.
                if (!overlap) {
                    dirty = true;
                    if (lastUntransformedClippedBounds != null && debug) {
                        System.out.println("\t" + lastUntransformedClippedBounds.contains(untransformedClippedBounds) + " " + untransformedClippedBounds + " " + lastUntransformedClippedBounds);
                    }
                    group.setTransientValue(CACHED_UNTRANSFORMED_CLIPPING, untransformedClippedBounds, true);
                }
                AffineTransform t = gc.getTransform();
                // From here gc works in device pixels, so the bounds and clip below are pixel
                // rectangles.
                gc.setTransform(identityTransform);      // set identity transform
                // get transformed bounding rectangle
                Rectangle mbounds = group.getUntransformedBounds(t).getBounds();
                Rectangle clipback = gc.getClipBounds();
                // A clip of one pixel or less in either direction is ignored and the full
                // transformed bounds are kept.
                if (clipback != null && clipback.height > 1 && clipback.width > 1) {
                    mbounds = mbounds.intersection(clipback);
                }
                // get thickness of the line
                int thickness = 0;
                // Only children that implement HasStroke with an active stroke add padding; the
                // widest padding over all children wins.
                float maxScale = (float) Math.max(group.getTransform().getScaleX(), group.getTransform().getScaleY());
                for (int i = 0; i < group.getChildCount(); i++) {
                    VisualMember comp = (VisualMember) group.getChildAt(i);
                    int strokePadding = 0;
                    if (comp instanceof HasStroke) {
                        HasStroke hasLine = (HasStroke) comp;
                        if (hasLine.isStrokeActive()) {
                            Stroke stroke = hasLine.getStroke();
                            if (stroke instanceof BasicStroke) {
                                strokePadding = (int) (((BasicStroke) stroke).getLineWidth() + 1);
                                strokePadding = Math.max(strokePadding, (int) (((BasicStroke) stroke).getMiterLimit() + 1));
                            } else if (stroke instanceof WaveStroke) {
                                strokePadding = (int) (((WaveStroke) stroke).getLineWidth() + 1);
                                strokePadding += (int) (((WaveStroke) stroke).getWaveAmplitude() + 1);
                            } else if (stroke instanceof StyledStroke) {
                                strokePadding = (int) (((StyledStroke) stroke).width + 1);
                            } else {
                                strokePadding = 0;
                            }
                            AffineTransform ct = comp.getTransform();
                            // Stroke padding in device pixels. For example, a BasicStroke of width
                            // 3 with miter limit 10 gives strokePadding = max(4, 11) = 11. With group scale 2
                            // and child scales 1 and 1, this gives 11 * 2 * max(1, 2) = 44.
                            thickness = Math.max(thickness, (int) (strokePadding * maxScale * Math.max(ct.getScaleX(), ct.getScaleY() + 1)));
                        }
                    }
                }
                // Half the thickness, rounded up, is added on every side: a thickness of 44 gives
                // 22, so bounds (10,10,100,50) become (-12,-12,144,94).
                if (thickness != 0) {
                    thickness = (thickness + 1) / 2;
                    mbounds.x -= thickness;
                    mbounds.y -= thickness;
                    mbounds.width += 2 * thickness;
                    mbounds.height += 2 * thickness;
                }
                if (debug) {
                    if (cache == null) {
                        System.out.println("PAINTING " + this + " (" + group.getUniqueID() + ")--------- " + t);
                    } else {
                        System.out.println("PAINTING " + this + " (" + group.getUniqueID() + ")--------- " + t + " " + cache.getWidth() + " " + cache.getHeight());
                    }
                }
                AffineTransform cacheTransform = (AffineTransform) group.getTransientValue(CACHED_IMAGE_TRANSFORM);
                // A stored identity transform always forces a re-render.
                if ((cacheTransform != null) && cacheTransform.isIdentity()) {
                    dirty = true;
                }
                if (!dirty && cache != null) {
                    // compare last transformation to current transformation
                    double[] cacheMatrix = new double[6];
                    double[] matrix = new double[6];
                    cacheTransform.getMatrix(cacheMatrix);
                    t.getMatrix(matrix);
                    // Only the absolute values of m00 and m11 are compared, so translation, shear
                    // and flips leave the image valid; only a change of scale forces a re-render.
                    if (Math.abs(cacheMatrix[0]) != Math.abs(matrix[0]) || Math.abs(cacheMatrix[3]) != Math.abs(matrix[3])) {
                        dirty = true;
                    }
                }
                if (cache != null) {
                    long newArea = mbounds.width * mbounds.height;
                    long area = cache.getWidth() * cache.getHeight();
                    // The image must hold the new bounds and must not be far larger: an image of
                    // 200x100 (area 20000) is discarded for bounds of 150x70 (area 10500), since
                    // that is below 60 percent, or 12000.
                    if (mbounds.width > cache.getWidth() || mbounds.height > cache.getHeight() || (newArea < area && newArea < area * 0.6)) {
                        dirty = true;
                    }
                }
                Rectangle destRect = null;
                // if not dirty, draw it from the cache
                if (!dirty && cache != null) {
                    try {
                        Double dxx = (Double) group.getTransientValue(CACHED_IMAGE_DX);
                        Double dyy = (Double) group.getTransientValue(CACHED_IMAGE_DY);
                        if (dxx == null) {
                            dxx = new Double(0);
                        }
                        if (dyy == null) {
                            dyy = new Double(0);
                        }
                        destRect = (Rectangle) group.getTransientValue(CACHED_IMAGE_DEST);
                        // The image is drawn through t, the stored offsets, then the inverse of
                        // the transform it was rendered with, so a pure translation since then
                        // just shifts the stored rectangle to the new position.
                        gc.transform(t);
                        gc.translate(dxx.doubleValue(), dyy.doubleValue());
                        gc.transform(cacheTransform.createInverse());
                    } catch (Exception e) {
                        ErrorManager.println(e);
                        throw new RuntimeException(e.getLocalizedMessage());
                    }
                    // if cache dirty, rerender to image
                } else {
                    boolean needsToCache = true;
                    // do we need to regenerate the image
                    Graphics2D imageContext = null;
                    if (cache != null) {
                        long area = mbounds.width * mbounds.height;
                        long areaOld = cache.getWidth() * cache.getHeight();
                        // The same size test decides between releasing the image and reusing it.
                        if (mbounds.width > cache.getWidth() || mbounds.height > cache.getHeight() || (area < areaOld && area < areaOld * 0.60)) {
                            if (debug) {
                                System.out.println("\t(" + group.getUniqueID() + ") destroyed image " + cache.getWidth() + " " + cache.getHeight() + " " + mbounds);
                            }
                            ImageUtilities.checkinImage(cache);
                            cache = null;
                        } else {
                            if (debug) {
                                System.out.println("\t(" + group.getUniqueID() + ") recycled image " + cache.getWidth() + " " + cache.getHeight() + " " + mbounds);
                            }
                            // reuse the image
                            imageContext = cache.createGraphics();
                            // Clear erases every pixel to transparent, then SrcOver is restored
                            // for normal painting.
                            imageContext.setComposite(AlphaComposite.Clear);
                            imageContext.fillRect(0, 0, cache.getWidth(), cache.getHeight());
                            imageContext.setComposite(AlphaComposite.SrcOver);
                        }
                    }
                    // Empty bounds, as when the group lies wholly outside the clip, paint nothing;
                    // the finally block stores the image as it stands, null if it was just
                    // released.
                    if (mbounds.width <= 0 || mbounds.height <= 0) {
                        if (imageContext != null) {
                            imageContext.dispose();
                        }
                        gc.dispose();
                        return;
                    }
                    if (cache == null) {
                        // A new image has exactly the padded size, while a reused one may be
                        // larger; only its top-left part is used.
                        cache = ImageUtilities.checkoutImage(mbounds.width, mbounds.height, BufferedImage.TYPE_INT_ARGB, true);
                        imageContext = cache.createGraphics();
                        if (debug) {
                            System.out.println("\t(" + group.getUniqueID() + ") created image " + cache.getWidth() + " " + cache.getHeight());
                        }
                    }
                    // The device point at the top-left of mbounds maps to image pixel (0,0): with
                    // mbounds at (40,25), device (40,25) lands on (0,0).
                    imageContext.translate(-mbounds.getX(), -mbounds.getY());
                    imageContext.transform(t);
                    // With these hints a nested group handled by this renderer paints directly
                    // into this image rather than building an image of its own, unless it is
                    // translucent inside a VisualGroup.
                    imageContext.setRenderingHints(VisualComponent.qualityHints);
                    imageContext.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
                    imageContext.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
                    super.paintMemberChildren(imageContext, group, options);
                    imageContext.dispose();
                    dirty = false;
                    if (debug) {
                        System.out.println("\t(" + group.getUniqueID() + ") rendered members");
                    }
                    destRect = mbounds;
                    // draw it from the cache
                    gc.setTransform(identityTransform);
                    // These values are what the cache-hit branch reads on the next paint.
                    group.setTransientValue(CACHED_IMAGE_TRANSFORM, t, true);
                    group.setTransientValue(CACHED_IMAGE_DEST, mbounds, true);
                    group.setTransientValue(CACHED_IMAGE_DY, null, true);
                    group.setTransientValue(CACHED_IMAGE_DX, null, true);
                    // A file written from the old image no longer matches, so cache writes anew.
                    File file = (File) group.getTransientValue(CACHE_IMAGE_FILE);
                    if (file != null) {
                        file.delete();
                    }
                    group.setTransientValue(CACHE_IMAGE_FILE, null, true);
                }
                // The source starts at the image origin with the destination's size, so a larger
                // recycled image contributes only its freshly drawn corner.
                Rectangle sourceRect = new Rectangle(0, 0, destRect.width, destRect.height);
                if (cache != null) {
                    VisualComponent.drawImage(gc, cache, destRect, sourceRect);
                }
                gc.dispose();
            } finally {
                // Runs on every path, including the early returns, so the group never keeps a
                // reference to an image released above.
                group.setTransientValue(OriginalVisualGroupRenderer.CACHE_IMAGE_KEY, cache, true);
            }
        }
    }

    /**
     * In memory means only that the image key holds a value; that state is merged with the
     * inherited one through combine.
     */
    public VisualComponentRenderer.CachedState isCached(VisualGroup group) {
        VisualComponentRenderer.CachedState myState = group.getTransientValue(CACHE_IMAGE_KEY) == null ? VisualComponentRenderer.CachedState.NOT_IN_MEMORY : VisualComponentRenderer.CachedState.IN_MEMORY;
        VisualComponentRenderer.CachedState superState = super.isCached(group);
        return combine(superState, myState);
    }
}
