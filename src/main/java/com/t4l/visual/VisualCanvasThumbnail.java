package com.t4l.visual;

import com.bric.image.pixel.Scaling;
import com.t4l.awt.MiscAWT;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.WeaklyReferencedPropertyChangeListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds a scaled image of a canvas per tick, cached in temp files that clones may share.
 */
public class VisualCanvasThumbnail 
{
    /**
     * Holds both the canvas and the thumbnail weakly, so registering it keeps neither alive.
     */
    private static class DirtyListener extends WeaklyReferencedPropertyChangeListener<VisualCanvas>
    {
        WeakReference<VisualCanvasThumbnail> thumbnailRef;
        
        public DirtyListener(VisualCanvasThumbnail thumbnail)
        {
            super(thumbnail.getCanvas());
            thumbnailRef = new WeakReference<VisualCanvasThumbnail>(thumbnail);
        }
        
        public void propertyChange(VisualCanvas canvas,PropertyChangeEvent e)
        {
            // Only a change to dirty == true invalidates; clearing the flag is ignored.
            if("dirty".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue()))
            {
                VisualCanvasThumbnail thumbnail = thumbnailRef.get();
                if(thumbnail != null)
                    thumbnail.invalidate();
            }
        }
    }
    
    /**
     * Keeps track of the file and the consumers in a thread-safe manner.
     * It's <code>synchronized</code> on its consumer set whenever it's
     * reading or modifying its file/consumer state.
     */
    private static class CachedImageFile
    {
        /**
         * Set to null once the last consumer is removed; cache and uncache then throw
         * IllegalStateException.
         */
        private File file;
        
        /**
         * A list of consumers that have used this file image.
         */
        Set<WeakReference<VisualCanvasThumbnail>> consumers = new HashSet<WeakReference<VisualCanvasThumbnail>>();
        
        /**
         * Compared against lastValidTime in deleteFileImages to decide which images are stale.
         */
        long lastWritten;
        
        CachedImageFile()
        {
            // Wraps the checked IOException so a failed temp file surfaces as a RuntimeException.
            try{ file = FileManager.createTempFile(-1,null,"thumbnail","cvs",true); }
            catch(IOException e)
            {
                RuntimeException e2 = new RuntimeException();
                e2.initCause(e);
                throw e2;
            }
        }
        
        /**
         * The path is read under the lock, but the slow write happens outside it so the consumer
         * set is not blocked during disk I/O.
         */
        void cache(BufferedImage img) throws IOException
        {
            File filePtr;
            synchronized(consumers)
            {
                if(file == null) throw new IllegalStateException("this cached image has already been disposed");
                lastWritten = System.currentTimeMillis();
                filePtr = file;
            }
            MiscAWT.cache(img,filePtr);
        }
        
        void uncache(BufferedImage dest) throws IOException
        {
            File filePtr;
            synchronized(consumers)
            {
                if(file == null) throw new IllegalStateException("this cached image has already been disposed");
                filePtr = file;
            }
            MiscAWT.uncache(dest,filePtr);
        }
        
        /**
         * Adding the same thumbnail twice is ignored; consumers are compared by identity.
         */
        void addConsumer(VisualCanvasThumbnail t)
        {
            if(t == null) throw new NullPointerException();
            if(file == null) throw new IllegalStateException("this cached image has already been disposed");
            synchronized(consumers)
            {
                for(Iterator<WeakReference<VisualCanvasThumbnail>> iter = consumers.iterator(); iter.hasNext(); )
                {
                    WeakReference<VisualCanvasThumbnail> ref = iter.next();
                    if(ref.get() == t) return;
                }
                consumers.add(new WeakReference<VisualCanvasThumbnail>(t));
            }
        }
        
        /**
         * Removes every reference to t. When the set becomes empty the file is deleted outside the
         * lock, and a failed delete throws.
         */
        void removeConsumer(VisualCanvasThumbnail t)
        {
            File fileToDelete = null;
            synchronized(consumers)
            {
                for(Iterator<WeakReference<VisualCanvasThumbnail>> iter = consumers.iterator(); iter.hasNext(); )
                {
                    WeakReference<VisualCanvasThumbnail> ref = iter.next();
                    // A cleared reference is a collected thumbnail, such as t during its finalize.
                    if(ref.get() == t || ref.get() == null)
                        iter.remove();
                }
                if(consumers.size() == 0)
                {
                    fileToDelete = file;
                    file = null;
                }
            }
            if(fileToDelete != null && !fileToDelete.delete())
                throw new RuntimeException("failed to delete " + fileToDelete.getAbsolutePath());
        }
    }
    
    /**
     * Both default to 100 when the preference is absent.
     */
    public static int defaultThumbnailMaxWidth = PreferenceManager.roaming.getInt("default.thumbnail.max.width",100);
    public static int defaultThumbnailMaxHeight = PreferenceManager.roaming.getInt("default.thumbnail.max.height",100);
    /**
     * Shared by all thumbnails and only ever enlarged, never shrunk.
     */
    protected static Dimension MAX_THUMBNAIL_SIZE = new Dimension(
                                                        defaultThumbnailMaxWidth,
                                                        defaultThumbnailMaxHeight);
    
    int imageWidth,imageHeight;
    /**
     * Keyed by getMapKey(tick), so one cached file per distinct key.
     */
    private Map<Number,CachedImageFile> fileImageMap = new Hashtable<Number,CachedImageFile>();
    
    /**
     * A single permit guards fileImageMap, the image size and validatedThreadUsedToPaint.
     */
    private static final int PERMIT_COUNT = 1;
    private Semaphore semaphore = new Semaphore(PERMIT_COUNT);
    /**
     * Lets acquirePermit skip the semaphore when the current thread already holds it.
     */
    private Thread permitHolder;
    private final WeakReference<VisualCanvas> canvasRef;
    
    /**
     * Set by getThumbnail before it paints without the permit. Cleared by invalidate so the
     * painter can detect a change during painting.
     */
    private Thread validatedThreadUsedToPaint;
    
    /**
     * @throws NullPointerException if <code>canvas</code> is null.
     */
    VisualCanvasThumbnail(VisualCanvas canvas)
    {
        if(canvas == null) throw new NullPointerException();
        canvasRef = new WeakReference<VisualCanvas>(canvas);
        
        Dimension canvasSize = new Dimension(canvas.getWidth(),canvas.getHeight());
        // Uses a square bound from the larger side, e.g. a 120x80 maximum gives a 120x120 box.
        int k = Math.max(MAX_THUMBNAIL_SIZE.width,MAX_THUMBNAIL_SIZE.height);
        Dimension maxSize = new Dimension(k,k);
        Dimension thumbnailSize = Scaling.scaleDimensionsProportionally(canvasSize,maxSize);
        imageWidth = thumbnailSize.width;
        imageHeight = thumbnailSize.height;
        
        // Any later dirty change on the canvas discards the cached images.
        canvas.addPropertyChangeListener(new DirtyListener(this));
    }
    
    /**
     * Creates a thumbnail for <code>canvas</code> that shares the cached
     * image files of <code>source</code>.
     * @throws NullPointerException if <code>source</code> is null.
     */
    VisualCanvasThumbnail(VisualCanvasThumbnail source,VisualCanvas canvas)
    {
        // Holds the source permit so its map cannot change while the entries are copied. Without
        // the permit nothing is shared, and this thumbnail paints its own images.
        boolean acquired = source.acquirePermit();
        try
        {
            canvasRef = new WeakReference<VisualCanvas>(canvas);
            
            imageHeight = source.imageHeight;
            imageWidth = source.imageWidth;
            Iterator<Number> iter = source.fileImageMap.keySet().iterator();
            while(acquired && iter.hasNext())
            {
                Number key = iter.next();
                CachedImageFile value = source.fileImageMap.get(key);
                // Each shared file gains this thumbnail as a consumer, so it is deleted only after
                // all sharers release it.
                value.addConsumer(this);
                fileImageMap.put(key,value);
            }
        }
        finally{ if(acquired) source.releasePermit(); }
        // Like the other constructors, a dirty change on this canvas discards the cached images.
        canvas.addPropertyChangeListener(new DirtyListener(this));
    }
    
    /**
     * Creates a thumbnail of the given size, enlarging the shared maximum
     * thumbnail size if needed.
     * @param canvas
     * @param width
     * @param height
     */
    VisualCanvasThumbnail(VisualCanvas canvas,int width,int height)
    {
        // The explicit size replaces the computed one and enlarges the shared maximum for later
        // thumbnails.
        this(canvas);
        imageWidth = width;
        imageHeight = height;
        
        MAX_THUMBNAIL_SIZE.width = Math.max(imageWidth,MAX_THUMBNAIL_SIZE.width);
        MAX_THUMBNAIL_SIZE.height = Math.max(imageHeight,MAX_THUMBNAIL_SIZE.height);
    }
    
    protected Object clone() throws CloneNotSupportedException
    {
        // The clone shares this thumbnail's cached files for the same canvas.
        return cloneThumbnails(getCanvas());
    }
    
    public VisualCanvasThumbnail cloneThumbnails(VisualCanvas canvas)
    {
        return new VisualCanvasThumbnail(this,canvas);
    }
    
    private void deleteFileImages() { deleteFileImages(Long.MAX_VALUE); }
    /**
     * Drops entries written before lastValidTime; Long.MAX_VALUE drops all of them.
     */
    private void deleteFileImages(long lastValidTime)
    {
        Iterator<Number> iter = fileImageMap.keySet().iterator();
        while(iter.hasNext())
        {
            CachedImageFile file = fileImageMap.get(iter.next());
            if(file.lastWritten < lastValidTime)
            {
                // Deletes the file only if no other thumbnail still uses it.
                file.removeConsumer(this);
                iter.remove();
            }
        }
    }
    
    /**
     * Marks this thumbnail image dirty and it will be repainted the
     * next time it is needed.
     */
    public void invalidate() { invalidate(Long.MAX_VALUE); }
    /**
     * If the permit is not obtained within a second, nothing is invalidated.
     */
    public void invalidate(long lastValidTime)
    {
        if(!acquirePermit()) return;
        try
        {
            validatedThreadUsedToPaint = null;
            deleteFileImages(lastValidTime);
        }
        finally{ releasePermit(); }
    }
    
    /**
     * Releases this thumbnail's claim on shared files when it is collected.
     */
    protected void finalize()
    {
        deleteFileImages();
    }
    
    /**
     * Does nothing if the canvas has been collected or the current size already covers the
     * request.
     */
    private void validateSize(int requiredWidth,int requiredHeight)
    {
        VisualCanvas canvas = getCanvas();
        if(canvas == null) return;
        
        if(imageWidth < requiredWidth || imageHeight < requiredHeight)
        {
            MAX_THUMBNAIL_SIZE.width = Math.max(requiredWidth,MAX_THUMBNAIL_SIZE.width);
            MAX_THUMBNAIL_SIZE.height = Math.max(requiredHeight,MAX_THUMBNAIL_SIZE.height);
            Dimension canvasSize = new Dimension(canvas.getWidth(),canvas.getHeight());
            Dimension thumbnailSize = Scaling.scaleDimensionsProportionally(canvasSize,MAX_THUMBNAIL_SIZE);
            imageWidth = thumbnailSize.width;
            imageHeight = thumbnailSize.height;
            
            // Existing images were cached at the old size, so all are discarded.
            deleteFileImages();
        }
    }
    
    /**
     * Scales the canvas into the image, e.g. a 100x75 image of a 400x300 canvas gives sx = sy =
     * 0.25.
     */
    private void paintThumbnailImage(BufferedImage image,float tick)
    {
        VisualCanvas canvas = getCanvas();
        double sx = ((double)image.getWidth())/canvas.getWidth();
        double sy = ((double)image.getHeight())/canvas.getHeight();
        Graphics2D g = image.createGraphics();
        g.scale(sx,sy);
        canvas.paint(tick,g,false);
        g.dispose();
    }
    
    /**
     * Returns whether the thumbnail thinks it has an up-to-date thumbnail. The
     * result is not guaranteed if the canvas belonging to this thumbnail is currently
     * painting. In this case, it usually returns <code>false</code> instead of <code>true</code>.
     * This could also return false if the current thread does not have a lock on the permit semaphore.
     * @see #invalidate()
     * @see #invalidate(long)
     */
    public boolean hasThumbnail(float tick)
    {
        // Returns false when the permit is not obtained within a second.
        if(!acquirePermit()) return false;
        try
        {
            Number mapKey = getMapKey(tick);
            return fileImageMap.containsKey(mapKey);
        }
        finally{ releasePermit(); }
    }
    
    /**
     * Animated canvases are keyed by tick * 1000 truncated, e.g. 1.2345 gives 1234. Other canvases
     * use DEFAULT_TICK for every tick.
     */
    private Number getMapKey(float tick)
    {
        VisualCanvas canvas = getCanvas();
        return (canvas.isAnimated()
                        ? new Integer((int)(1000*tick))
                        : new Integer(VisualCanvas.DEFAULT_TICK));
    }
    
    /**
     * Paints the thumbnail of the canvas at a given tick of its time counter
     * into <code>dest</code>.
     * @param dest The image the thumbnail is painted into.
     * @param tick If this canvas is animated, it is the animation tick
     * at which the thumbnail is obtained. If the canvas isn't animated,
     * this parameter is ignored.
     * @throws NullPointerException if <code>dest</code> is null.
     * @see #invalidate()
     */
    public void getThumbnail(BufferedImage dest,float tick)
    {
        // If the canvas is gone or the permit times out, dest is left untouched.
        if(dest == null) throw new NullPointerException();
        VisualCanvas canvas = getCanvas();
        if(canvas == null) return;
        if(!acquirePermit()) return;
        Number mapKey = getMapKey(tick);
        CachedImageFile file;
        
        try
        {
            validateSize(dest.getWidth(),dest.getHeight());
            file = fileImageMap.get(mapKey);
            if(file != null)
            {
                // On a read failure every cached image is dropped and this one is repainted.
                try{ file.uncache(dest); return; }
                catch(IOException e) { e.printStackTrace(); deleteFileImages(); }
            }
            
            // Enlarges the shared maximum to dest and recomputes the size before painting.
            MAX_THUMBNAIL_SIZE.width = Math.max(dest.getWidth(),MAX_THUMBNAIL_SIZE.width);
            MAX_THUMBNAIL_SIZE.height = Math.max(dest.getHeight(),MAX_THUMBNAIL_SIZE.height);
            Dimension canvasSize = new Dimension(canvas.getWidth(),canvas.getHeight());
            Dimension thumbnailSize = Scaling.scaleDimensionsProportionally(canvasSize,MAX_THUMBNAIL_SIZE);
            imageWidth = thumbnailSize.width;
            imageHeight = thumbnailSize.height;
            // Marks this thread as the painter; invalidate or another call replaces it.
            validatedThreadUsedToPaint = Thread.currentThread();
        }
        finally{ releasePermit(); }
        
        // Painting runs without the permit so invalidate is not blocked for its duration.
        paintThumbnailImage(dest,tick);
        // If the permit times out here, dest is painted but not cached.
        if(!acquirePermit()) return;
        try
        {
            // another thread invalidated or repainted meanwhile, so start over
            if(Thread.currentThread() != validatedThreadUsedToPaint)
                { getThumbnail(dest,tick); return; }
            
            try
            {
                // The new file has this thumbnail as its only consumer.
                file = new CachedImageFile();
                file.cache(dest);
                file.addConsumer(this);
                fileImageMap.put(mapKey,file);
            }
            catch(IOException e) { file.removeConsumer(this); RuntimeException e2 = new RuntimeException(); e2.initCause(e); throw e2; }
        }
        finally{ releasePermit(); }
    }
    
    private VisualCanvas getCanvas() { return canvasRef.get(); }
    
    /**
     * Waits up to one second and returns false on timeout or interrupt.
     */
    private boolean acquirePermit()
    {
        boolean acquired = true;
        if(permitHolder != Thread.currentThread())
        {
            try
            { 
                acquired = semaphore.tryAcquire(1,TimeUnit.SECONDS);
                if(acquired) permitHolder = Thread.currentThread();
            }
            catch(InterruptedException ie) { acquired = false; }
        }
        return acquired;
    }
    
    /**
     * The check keeps the available permits from exceeding PERMIT_COUNT.
     */
    private void releasePermit()
    {
        if(semaphore.availablePermits() < PERMIT_COUNT)
            semaphore.release(); 
        permitHolder = null;
    }
}
