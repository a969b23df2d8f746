/*
 * Describes importable pages from image files and documents, and turns them into document nodes.
 * getPages lists pages: one for an image file, or one per accepted metadata preview in a document.
 * getNodesToImport then parses each source once, hands out one node per page, and caches and drops
 * a source's node after its last page. Each page fetches its preview lazily on a background thread
 * and tells its listeners, so PageThumbnailComponent repaints when the image arrives.
 */
package com.t4l.importFiles;

import com.bric.swing.io.IOLocation;
import com.google.common.collect.Lists;
import com.t4l.Cancellable;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Natural order is by source path, then pageNumber, so sorting groups the pages of one source
 * together.
 */
public class DocumentPage implements Comparable<DocumentPage> {
	public final IOLocation source;
	public final String pageName;
	/**
	 * Set to -1 when the page is not built from a metadata preview.
	 */
	final long pageObjectID;
	/**
	 * Name of the zip entry holding this page's preview image; null for image files and for pages
	 * not built from a preview.
	 */
	final String imageName;
	/**
	 * Position among the accepted pages of the source (0 for an image file); used to pick the
	 * canvas out of a Pixie3Document and to order pages.
	 */
	final int pageNumber;
	
	/**
	 * Null until a preview is supplied or fetched; the fetch thread writes it through setPreview.
	 */
	BufferedImage preview;
	Dimension size;
	
	/**
	 * Image nodes are wrapped in a new canvas that keeps the node's name; canvases pass through
	 * and all other node types are dropped.
	 */
	public static void getCanvasesToImport(List<? extends DocumentPage> pages, List<? super DocumentNode> dest, TaskDescription taskDescription) {
		List<DocumentNode> tempDest = Lists.newArrayList();
		getNodesToImport(pages, tempDest, taskDescription);
		for(DocumentNode node : tempDest) {
			if(node instanceof VisualImage) {
				VisualCanvas canvas = Pixie.createCanvas((VisualImage) node);
				canvas.setName(node.getName());
				dest.add(canvas);
			} else if(node instanceof VisualCanvas){
				dest.add(node);
			}
		}
	}
	
	/**
	 * docTable keeps a parsed node only while later pages still need its source; damaged records
	 * sources that failed to parse or gave an unsupported type, so their later pages are skipped.
	 */
	public static void getNodesToImport(List<? extends DocumentPage> pages, List<? super DocumentNode> dest, TaskDescription taskDescription) {
		Hashtable<IOLocation, DocumentNode> docTable = new Hashtable<IOLocation, DocumentNode>();
		HashSet<IOLocation> damaged = new HashSet<IOLocation>();
		
		taskDescription.setMaximum(pages.size());
		taskDescription.setIndeterminate(false);
		
		for(int i = 0; i<pages.size(); i++) {
			DocumentPage page = pages.get(i);

			taskDescription.checkCancellation();
			taskDescription.setProgress(i);
			taskDescription.setNote(Strings.Get("PixieImportDialog.readingPageText", page.pageName));
			
			if(damaged.contains(page.source))
				continue;
			
			DocumentNode node = docTable.get(page.source);
			if(node == null) {
				try {
					// A parse failure is printed and the source marked damaged; node stays null,
					// so this page adds nothing.
					node = createNode(page.source, taskDescription);
					docTable.put(page.source, node);
				} catch(Exception e) {
					e.printStackTrace();
					damaged.add(page.source);
				}
			}
			if(node != null) {
				if(node instanceof VisualImage) {
					if(page.pageName != null)
						node.setName(page.pageName);
					dest.add(node);
				} else if(node instanceof VisualCanvas) {
					VisualCanvas canvas = (VisualCanvas) node;
					if(page.pageName!=null)
						canvas.setName(page.pageName);
					dest.add(canvas);
				} else if(node instanceof Pixie3Document) {
					Pixie3Document doc = (Pixie3Document) node;
					VisualCanvasGroup group = doc.getPixiePageGroup();
					VisualCanvas canvas = group.getCanvas(page.pageNumber);
					dest.add((VisualCanvas) canvas.cloneNode());
				} else if(node instanceof VisualTreeAnimation) {
					VisualTreeAnimation anim = (VisualTreeAnimation) node;
					if(page.pageName!=null)
						anim.getVisualCanvasGroup().setName(page.pageName);
					dest.add(anim);
				} else {
					damaged.add(page.source);
					RuntimeException e = new RuntimeException("unsupported document type \"" + node.getClass().getName() + "\"");
					e.printStackTrace();
				}
				// For pages [A0, A1, B0]: at i=0 A1 still follows, so A stays; at i=1 none
				// follows, so A's node is cached and removed.
				if(!morePagesFromSource(pages, i) || damaged.contains(page.source)) {
					node.cache();
					docTable.remove(page.source);					
				}
			}
		}
	}
	
	/**
	 * Looks at every later page, not just the next one, so unsorted lists still share one parse
	 * per source; the cost is quadratic in the page count.
	 */
	private static boolean morePagesFromSource(List<? extends DocumentPage> pages, int currentIndex) {
		for(int i = currentIndex+1; i<pages.size(); i++) {
			if(pages.get(i).source.equals(pages.get(currentIndex).source))
				return true;
		}
		return false;
	}
	
	/**
	 * Readable image suffixes become a VisualImage, loaded from the file when possible and from
	 * the URL otherwise; everything else goes to DocumentParser.
	 */
	private static DocumentNode createNode(IOLocation source, Cancellable cancellable) throws Exception {
		String suffix = MiscIO.getSuffix(source.getName(), true);
		if(ImageUtilities.supportsReadingFileType(suffix)) {
			if(source instanceof FileLocation) {
				FileLocation fl = (FileLocation) source;
				return new VisualImage(fl.getFile(), null);
			} else {
				BufferedImage img = ImageUtilities.createBufferedImage(source.getURL());
				return new VisualImage(img);
			}
		}
		
		InputStream in = null;
		try {
			in = source.createInputStream();
			DocumentParser parser = new DocumentParser();
			return parser.parse(in, source.toString(), cancellable);
		} finally {
			// Close errors are printed rather than thrown, so they never hide the parse result or
			// the parse exception.
			if(in!=null) {
				try {
					in.close();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Errors while reading metadata are printed, and pages already added to dest stay there.
	 */
	public static void getPages(IOLocation source, List<DocumentPage> dest, Cancellable cancellable) {
		if(source.isHidden())
			return;
		String suffix = MiscIO.getSuffix(source.getName(), true);
		if(ImageUtilities.supportsReadingFileType(suffix)) {
			Dimension imageSize = null; 
			// An image file gives one page with no size; the thumbnail then falls back to a
			// 256x256 placeholder.
			DocumentPage page = new DocumentPage(source, source.getName(), 0, imageSize);
			dest.add(page);
			return;
		}
		
		InputStream in = null;

		try {
			in = source.createInputStream();
			MetaInfo info = new MetaInfo(in, cancellable);
			Iterator<MetaInfo.Preview> previews = info.getPreviews();
			
			// Counts only accepted previews, so skipped previews leave no gaps in page numbers.
			int ctr = 0;
			
			// Chapter previews count as pages only when the creator metadata contains "frames",
			// ignoring case.
			boolean fromFrames = info.getValue("creator")!=null && info.getValue("creator").toString().toLowerCase().contains("frames");
			while(previews.hasNext()) {
				MetaInfo.Preview p = previews.next();
				// A chapter preview from any other creator falls to the else branch, where its
				// non-null, non-canvas type rejects it.
				if("chapter".equals(p.getType()) && fromFrames) {
					DocumentPage page = new DocumentPage(source, p, ctr++);
					dest.add(page);
				}  else {
					// an untyped preview counts as a canvas only when it is the last one
					boolean onlyOneCanvas = p.getType()==null && !previews.hasNext();
					if( onlyOneCanvas || "canvas".equals(p.getType())) {
						DocumentPage page = new DocumentPage(source, p, ctr++);
						dest.add(page);
					}
				}
				
			}			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch(Exception e) {}
			}
		}
	}
	
	Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	/**
	 * The page name falls back to the source's name when the preview has none.
	 */
	private DocumentPage(IOLocation source, MetaInfo.Preview preview, int index) {
		this.source = source;
		this.pageName = preview.getName() == null ? source.getName() : preview.getName();
		this.pageNumber = index;
		this.preview = preview.getImage();
		this.size = preview.getImageSize();
		this.pageObjectID = preview.getID();
		this.imageName = preview.getImageName();
	}
	private DocumentPage(IOLocation source, String pageName, int pageNumber, Dimension size) {
		this.source = source;
		this.pageName = pageName;
		this.pageNumber = pageNumber;
		this.pageObjectID = -1;
		this.imageName = null;
		// Copies the size so the caller's Dimension can change without affecting the page.
		this.size = size==null ? null : new Dimension(size.width, size.height);
	}
	/**
	 * Renders the preview at once; because listeners is initialised before this body runs,
	 * setPreview finds an empty list.
	 */
	private DocumentPage(IOLocation source, VisualCanvas canvas) {
		this.source = source;
		this.pageName = canvas.getName();
		this.pageNumber = getIndex(canvas);
		this.pageObjectID = -1;
		this.imageName = null;
		BufferedImage img = canvas.createPreviewImage(canvas.getMaximumPreviewSize());
		setPreview(img);
		size = new Dimension(img.getWidth(), img.getHeight());
	}
	
	
	/**
	 * A canvas with no parent counts as index 0.
	 */
	private static int getIndex(VisualCanvas vc) {
		DocumentNode n = vc.getParent();
		if(n==null)
			return 0;
		return n.getIndex(vc);
	}

	@Override
	public String toString() {
		return "DocumentPage[ src = \"" + source + "\", pageNumber = " + pageNumber + ", pageName = \"" + pageName + "\"]";
	}
	
	protected PageThumbnailComponent createThumbnail(int width) {
		return new PageThumbnailComponent(this, width);
	}
	
	/**
	 * Shared cache of blank white placeholders keyed by their scaled size, so equal sizes reuse
	 * one image.
	 */
	private static Hashtable<Dimension, BufferedImage> EMPTY_THUMBNAILS = new Hashtable<Dimension, BufferedImage>();
	
	class PageThumbnailComponent extends ThumbnailComponent {
		private static final long serialVersionUID = 1L;
		int width;
		BufferedImage img;
		public PageThumbnailComponent(DocumentPage pg, int width) {
			this.width = width;
			// Square image width-8 wide, matching the 4-pixel insets on each side.
			this.img = new BufferedImage(width-8, width-8, BufferedImage.TYPE_INT_ARGB);
			// The listener stays registered on the page and repaints on any preview change.
			DocumentPage.this.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					repaint();
				}
			});
			Dimension d = new Dimension(width, width+20);
			setInsets(new Insets(4,4,4,4));
			setPreferredSize(d);
			// Starts the fetch now, so the preview may be ready before the first paint.
			DocumentPage.this.requestPreview();
		}
		
		public DocumentPage getPage() {
			return DocumentPage.this;
		}

		@Override
		public String getText() {
			return DocumentPage.this.pageName;
		}

		@Override
		public BufferedImage[] getImages() {
			// Asked on every paint; the placeholder shows until the fetch thread sets the preview.
			BufferedImage p = DocumentPage.this.requestPreview();
			if(p!=null) {
				return new BufferedImage[] { p };
			} else
				return new BufferedImage[] { getMissingPreviewImage()};
		}

		/**
		 * Scales the page size so the longer side is 256: 800x600 gives 256x192, while null gives
		 * 256x256; each side is at least 1. getSize returns a copy, so changing it here leaves the
		 * page unchanged.
		 */
		private BufferedImage getMissingPreviewImage() {
			Dimension size = DocumentPage.this.getSize();
			if(size==null)
				size = new Dimension(256,256);
			if(size.width > size.height) {
				size.height = Math.max(size.height * 256/size.width, 1);
				size.width = 256;
			} else {
				size.width = Math.max(size.width * 256/size.height, 1);
				size.height = 256;
			}
			BufferedImage bi = EMPTY_THUMBNAILS.get(size);
			if(bi==null) {
				bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = bi.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0,0,bi.getWidth(), bi.getHeight());
				g.dispose();
				EMPTY_THUMBNAILS.put(size, bi);
			}
			return bi;
		}
	}
	/**
	 * Fires only when the reference changes; when called from the fetch thread, listeners run on
	 * that thread.
	 */
	protected void setPreview(BufferedImage bi) {
		if(preview!=bi) {
			BufferedImage oldPreview = preview;
			preview = bi;
			firePropertyChangeListeners("preview", oldPreview, preview);
		}
	}
	private Dimension getSize() {
		if(this.size==null)
			return null;
		return new Dimension(size.width, size.height);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener l) {
		listeners.add(l);
	}
	/**
	 * Each listener gets its own event, and an exception in one is printed without stopping the
	 * rest.
	 */
	private void firePropertyChangeListeners(String propertyName, Object oldValue, Object newValue) {
		for(int i = 0; i<listeners.size(); i++) {
			PropertyChangeListener l = listeners.get(i);
			try {
				l.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Image files get a preview from their URL. Documents are read as a zip through
	 * XMLZipInputStream, and the entry whose name equals imageName is decoded. If no entry
	 * matches, the preview stays null.
	 */
	private Runnable fetchPreviewRunnable = new Runnable() {
		public void run() {
			String suffix = MiscIO.getSuffix(source.getName(), true);
			if(ImageUtilities.supportsReadingFileType(suffix)) {
				BufferedImage img = ImageUtilities.getPreviewImage(source.getURL());
				setPreview(img);
				return;
			}
			InputStream in = null;

			try {
			in = source.createInputStream();
			in = new XMLZipInputStream(in);
			ZipInputStream zipIn = new ZipInputStream(in);
			ZipEntry entry = zipIn.getNextEntry();
			while(entry!=null) {
				if(entry.getName().equals(imageName)) {
					BufferedImage img = ImageIO.read(zipIn);
					setPreview(img);
					return;
				}
				entry = zipIn.getNextEntry();
			}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(in!=null) {
					try { in.close(); } catch(Throwable t) {}
				}
			}				
		}
	};
	private Thread fetchPreviewThread;
	/**
	 * This returns null until a preview is available. Only image files and pages with an imageName
	 * start a fetch.
	 * fetchPreviewThread is never cleared, so at most one fetch per page ever runs, and a failed
	 * fetch is not retried.
	 */
	public BufferedImage requestPreview() {
		if(preview!=null)
			return preview;
		if(imageName!=null || ImageUtilities.supportsReadingFileType(MiscIO.getSuffix(source.getName(), true))) {
			// Locking makes the null check and thread start atomic, so two callers cannot start
			// two fetches.
			synchronized(this) {
				if(fetchPreviewThread==null) {
					fetchPreviewThread = new Thread(fetchPreviewRunnable, "get preview for \"" + pageName + "\" from \"" + source.getPath() + "\""); 
					fetchPreviewThread.start();
					return null;
				}
			}
		}
		return null;
	}
	
	@Override
	public int compareTo(DocumentPage other) {
		// Same path compares by page difference: pages 2 and 5 give -3.
		int i = source.getPath().compareTo(other.source.getPath());
		if(i!=0) {
			return i;
		}
		return pageNumber - other.pageNumber;
	}
}
