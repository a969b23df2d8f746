/*
 * Shows embedded web content inside a native browser component, with one component per window, and
 * paints a cached preview image whenever no live component is shown. Geometry, looping and content
 * IDs live in the member's value store. The preview image, its cache-file reference and the
 * window-to-component map are kept as transient values. Constructors load values and then call
 * generatePreview, which asks an HTTP interface for a preview URL and stores the decoded image
 * through setPreview. When a window needs live content, getHeavyweightComponent calls
 * createBrowserComponent, which writes the HTML from setBrowserContent to a temporary file and
 * points the browser at that file. Subclasses supply only the type and ID used to build the
 * interface queries.
 */
package com.t4l.visual;

import com.google.common.collect.MapMaker;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.internal.WebBrowserUtil;

/**
 * A visual member that shows web content inside a heavyweight browser component.
 */
public abstract class VisualWebBrowserMember extends HeavyweightVisualMember implements Serializable{

	/**
	 * Holds a Shape, and every geometry and paint method calls getBounds2D on it, so it must be
	 * set before the member is painted, moved or outlined.
	 */
	public static final String BOUNDS_KEY = "bounds";
	/**
	 * the source URL
	 */
	public static final String SOURCE_FILE_KEY = "src_file";
	/**
	 * the html content
	 */
	public static final String OBJECT_SOURCE_KEY = "object_src";
	/**
	 * the preview image
	 */
	public static final String PREVIEW_KEY = "preview_image";
	/**
	 * the preview image filename in the cache
	 */
	public static final String PREVIEW_FILE = "preview_file";

	/**
	 * whether playback loops
	 */
	public static final String LOOPING_KEY = "looping";

	/**
	 * Transient key for the weak Window-to-Component map, so live browser components are not
	 * written out with the member's stored values.
	 */
	private static final String HEAVYWEIGHT_COMPONENT_MAP = "HEAVYWEIGHT_COMPONENT_MAP";

	// Serialization
	private static final float version = 1.0f;

	/**
	 * Gets everything from one HTTP interface. Each query is the interface base followed by type,
	 * method and id parameters, plus a usertype parameter when getExternalUserType is non-null.
	 */
	public static abstract class ExternalWebContentMember extends VisualWebBrowserMember{

		/**
		 * Shared by all instances. It is created on the first call to getFlashPlayerFile and then
		 * returned on every later call.
		 */
		private static File FLASH_PLAYER_TEMP_FILE; //temp copy of the bundled FLV player

		/**
		 * Read from a system property with a default. Every query appends "type=..." straight
		 * after this value, so the value must end with a query separator such as '?'.
		 */
		public static final String EXTERNAL_RESOURCE_INTERFACE = System.getProperty("t4l.externalContent.url", "http://127.0.0.1:8766/external_content_interface/index.php?");

		/**
		 * Set only by the String constructor, and read back by getExternalURL.
		 */
		private static final String URL_KEY = "ExternalWebContent.URL";

		/**
		 * Used by the document-loading constructors, which fill the values from the reader or tag
		 * afterwards.
		 */
		public ExternalWebContentMember() { }

		public ExternalWebContentMember(String url) {
			this();
			setValue(URL_KEY, url);
		}

		public abstract String getExternalType();

		protected abstract String getExternalID();

		/**
		 * A null result leaves the usertype parameter out of every query that checks it.
		 */
		protected String getExternalUserType(){
			return null;
		}

		/**
		 * returns the URL stored for this external member
		 * @return
		 */
		public String getExternalURL(){
			return (String) getValue(URL_KEY);
		}

		@Override
		public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception{
			// The server builds the embed markup, and the member's current looping flag is passed
			// along as the loop parameter.
			return getEmbedFromExternal(width, height, allowFullscreen, isLooping());
		}

		@Override
		public String getSWFURL() throws MalformedURLException, IOException, URISyntaxException{

			// For example, type YouTube with id abc and no user type gives base +
			// "type=YouTube&method=getSWF&id=abc". IDs are appended as they are, so they must
			// already be valid query text.
			URL src = new URL(
					EXTERNAL_RESOURCE_INTERFACE+
					"type="+getExternalType()+"&method=getSWF"+
					"&id="+getExternalID()+
					(getExternalUserType()==null?"":"&usertype="+getExternalUserType()));


			// The whole response body is read and trimmed, and the result is returned as the SWF
			// location.
			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}

		protected URL getPreviewFromExternal() throws MalformedURLException, IOException, URISyntaxException{

			URL src = new URL(
					EXTERNAL_RESOURCE_INTERFACE+
					"type="+getExternalType()+"&method=getPreview"+
					"&id="+getExternalID()+
					(getExternalUserType()==null?"":"&usertype="+getExternalUserType()));


			// The body is expected to be a single URL. A body that does not parse is logged and
			// gives null, but network errors from readFile still reach the caller.
			StringBuffer ret = MiscIO.readFile(src);
			try{
				return new URL(ret.toString().trim());
			} catch (Exception e){
				ErrorManager.println(e);
			}

			return null;
		}

		public String getFLVFromExternal() throws MalformedURLException, IOException, URISyntaxException{

			// This query never carries a usertype parameter, even for subclasses that override
			// getExternalUserType.
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE+"type="+this.getExternalType()+"&method=getFLV&id="+getExternalID());

			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}

		protected String getEmbedFromExternal(String width, String height, boolean allowFullscreen, boolean looping) throws MalformedURLException, IOException, URISyntaxException{

			// Width and height are passed through as strings. The two booleans are written as
			// "true" or "false".
			URL src = new URL(
					EXTERNAL_RESOURCE_INTERFACE+
					"type="+getExternalType()+"&method=getEmbed"+
					"&id="+getExternalID()+
					"&width="+width+
					"&height="+height+
					"&allowFullscreen="+allowFullscreen+
					"&loop="+looping+
					(getExternalUserType()==null?"":"&usertype="+getExternalUserType()));

			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}

		/**
		 * A null preview URL leaves any existing preview in place. Every failure is only printed,
		 * so constructors that call this never fail because a preview could not be fetched.
		 */
		protected void generatePreview() {
			try {
				URL url = getPreviewFromExternal();
				if (url == null)
					return;
				BufferedImage preview = ImageUtilities.createBufferedImage(url);
				setPreview(preview);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies the bundled player resource into a temporary file on the first call only. The
		 * resource is found relative to the YouTube class, which is in this package, so the path
		 * resolves under this package's resources folder.
		 */
		protected File getFlashPlayerFile() {
			if (FLASH_PLAYER_TEMP_FILE == null) {
				try {
					FLASH_PLAYER_TEMP_FILE = FileManager.createTempFile(-1, null, "tmp", "swf", true);
					InputStream in = YouTube.class.getResourceAsStream("resources/SimpleFLVPlayer.swf");
					FileOutputStream out = new FileOutputStream(FLASH_PLAYER_TEMP_FILE);

					byte[] buffer = new byte[1024];
					// Starting at 1 lets the loop run until read returns -1 at end of stream.
					// Reads of zero bytes write nothing.
					int t = 1;
					while (t != -1) {
						t = in.read(buffer);
						if (t > 0) {
							out.write(buffer, 0, t);
						}
					}
					out.close();
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return FLASH_PLAYER_TEMP_FILE;
		}

		@Override
		protected String getFlashPreviewHTML(boolean loop) throws Exception{
			// The FLV location is fetched from the server before the template is opened, so a
			// network failure throws before any stream is open.
			String src = getFLVFromExternal();

			StringBuffer html = new StringBuffer();

			InputStream is = VisualWebBrowserMember.class.getResourceAsStream("resources/SimpleFLVPlayer.html");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			String m = getFlashPlayerFile().getAbsolutePath(); //movie
			String mr = "{MOVIE}"; //movie replacement
			String srcr = "{SRC}"; //source replacement
			String loopr = "{LOOP}"; //loop replacement
			int t = 0;
			// Each placeholder is replaced at most once per line, because indexOf runs once per
			// token. For example, the line "a{SRC}b" with src "v.flv" becomes "av.flvb", and
			// {LOOP} becomes "true" or "false".
			while (null != (line = br.readLine())) {
				t = line.indexOf(mr);
				if (t > -1) {
					line = line.substring(0, t) + m + line.substring(t + mr.length(), line.length());
				}
				t = line.indexOf(srcr);
				if (t > -1) {
					line = line.substring(0, t) + src + line.substring(t + srcr.length(), line.length());
				}
				t = line.indexOf(loopr);
				if (t > -1) {
					line = line.substring(0, t) + loop + line.substring(t + loopr.length(), line.length());
				}
				html.append(line);
				html.append("\n");
			}
			br.close();
			is.close();

			return html.toString();
		}
	}

	/**
	 * Keeps the wrapped heavyweight component sized to fill this container.
	 */
	static class HeavyweightContainer extends Container {

		/**
		 * The wrapped browser component. It is always placed at the container's origin and sized
		 * to fill it.
		 */
		Component comp;

		public HeavyweightContainer(Component c) {
			comp = c;
			add(c);
			// Moved and shown events also run the resize logic, so the child still matches the
			// container after changes that fire no resize event.
			addComponentListener(
					new ComponentListener() {
						public void componentHidden(ComponentEvent e) {
						}
						public void componentMoved(ComponentEvent e) {
								componentResized(e);
						}
						public void componentShown(ComponentEvent e) {
								componentResized(e);
						}
						public void componentResized(ComponentEvent e) {
								int w = getWidth();
								int h = getHeight();
								comp.setBounds(new Rectangle(0, 0, w, h));
						}
				});
		}

	}

	/**
	 * Stores the image as a transient value. A non-null image is written to the cache only when no
	 * cache file is recorded yet. A null image clears the file reference, so getPreview will no
	 * longer reload it.
	 */
	public void setPreview(BufferedImage image) {
		setTransientValue(PREVIEW_KEY, image);

		//cache non-null previews; a null preview clears the cached file
		if (image != null) {
			// Once a cache file is recorded, later images are held in memory only and the cached
			// file is not rewritten.
			if (getTransientValue(PREVIEW_FILE) == null) {
				cache(image, PREVIEW_FILE);
			}
		} else {
			setTransientValue(PREVIEW_FILE, null);
		}
	}

	@Override
	public void assign(Object obj) {
		// Any argument that is not a VisualWebBrowserMember throws ClassCastException here.
		VisualWebBrowserMember member = (VisualWebBrowserMember)obj;
		super.assignMember(member, false);

		// The source outline is reduced to its bounding rectangle before it is stored, so the copy
		// always holds a Rectangle2D.
		Rectangle2D bounds = ((Shape)member.getValue(BOUNDS_KEY)).getBounds2D();
		setValue(BOUNDS_KEY, bounds);
		setValue(SOURCE_FILE_KEY, member.getValue(SOURCE_FILE_KEY));
		// The copy shares the source's cached preview file, so its getPreview can reload that
		// image without a new server request.
		setTransientValue(PREVIEW_FILE, member.getTransientValue(PREVIEW_FILE));

		//removes all heavyweight components
		setTransientValue(HEAVYWEIGHT_COMPONENT_MAP, null);
	}


	/**
	 * Both flags are ignored, and the result is always the stored rectangle with no transform or
	 * clipping applied.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping){
		Shape shape = (Shape) getValue(BOUNDS_KEY);
		return  shape.getBounds2D();
	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		Shape shape = (Shape) getValue(BOUNDS_KEY);
		return shape.getBounds2D();
	}

	@Override
	public Component getHeavyweightComponent(boolean create, Window window) {
		// The map is created on first use. Its weak keys let an entry drop out once its Window is
		// no longer reachable.
		Map<Window, Component> map = (Map<Window, Component>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if (map == null) {
			map = new MapMaker().weakKeys().makeMap();
			setTransientValue(HEAVYWEIGHT_COMPONENT_MAP, map, true);
		}


		Component c = map.get(window);
		if (create && c == null) {
			try {
				// On Linux, or when the preference is set, the result is null and nothing is
				// stored, so callers must handle null and a later call checks again.
				if (OSTricks.usingLinux || PreferenceManager.roaming.getBoolean("suppressFlashPlayback", false)) {
					c = null;
				} else {
					c = createBrowserComponent(window);
				}

				// the map does not accept null values
				if (c != null) {
					// Writes lock the map, just as disposeAllHeavyweightComponents does while it
					// goes through the entries.
					synchronized(map) {
						map.put(window, c);
					}
				}
			} catch (MalformedURLException e) {
				// The overridden signature cannot declare a checked exception, so the
				// MalformedURLException is rethrown as the cause of an unchecked one.
				RuntimeException e2 = new RuntimeException();
				e2.initCause(e);
				throw e2;
			}
		}
		return c;
	}

	@Override
	public final void disposeAllHeavyweightComponents() {
		Map<Window, Component> map = (Map<Window, Component>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if (map == null) {
			return;
		}

		synchronized(map) {
			Set<Window> windows = map.keySet();
			// The keys are copied into an array first, because disposeHeavyweightComponent removes
			// entries and would otherwise change the key set while it is being iterated.
			Window[] array = windows.toArray(new Window[windows.size()]);
		
			for (Window w : array) {
				disposeHeavyweightComponent(w);
			}
		}
	}

	@Override
	public void disposeHeavyweightComponent(Window window) {
		Map<Window, Component> map = (Map<Window, Component>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if (map == null) {
			return;
		}

		// Only the mapping is removed. The next request for this window with create set builds a
		// new component.
		map.remove(window);
	}

	/** Creates a browser for the current OS's engine, loads this member's content
	 * into it and wraps it in a resizing container.
	 */
	private Component createBrowserComponent(Window w) throws MalformedURLException{

                if (Debugger.isDebugging())
			WebBrowserUtil.enableDebugMessages(true);

                BrowserEngineManager bem = BrowserEngineManager.instance();
                // The engine is chosen by operating system. An unrecognised OS throws a
                // RuntimeException that passes straight through getHeavyweightComponent, which
                // catches only MalformedURLException.
                if (OSTricks.usingWindows){
                        bem.setActiveEngine(BrowserEngineManager.IE);
                } else if (OSTricks.usingLinux) {
                        bem.setActiveEngine(BrowserEngineManager.MOZILLA);
                } else if (OSTricks.usingMac) {
			bem.setActiveEngine(BrowserEngineManager.WEBKIT); 
                } else
                        throw new RuntimeException("Unknown OS");

                IWebBrowser webBrowser = bem.getActiveEngine().getWebBrowser();

		// short pause on Mac before the content is set
		if (OSTricks.usingMac) {
			try {
				// An interruption here is only logged, and content loading goes ahead.
				Thread.sleep(200);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

                // Content is loaded before the component is wrapped, so the container's first
                // resize already has a page to show.
                setBrowserContent(webBrowser);

                Component browser = webBrowser.asComponent();

		return new HeavyweightContainer(browser);
	}

	/**
	 * Returns the full HTML page. ExternalWebContentMember builds it by filling the bundled player
	 * template.
	 */
	protected abstract String getFlashPreviewHTML(boolean loop) throws Exception;

	/**
	 * Writes the HTML to a new temporary file with the platform's default charset, then points the
	 * browser at that file's URL. Any failure is only printed and leaves the browser with no page.
	 */
	protected void setBrowserContent(IWebBrowser webBrowser){
        try {
							String html = getFlashPreviewHTML(isLooping());

							File f = FileManager.createTempFile(-1, null, "tmp", "html", true);
							BufferedWriter bw = new BufferedWriter(new FileWriter(f));
							bw.write(html);
							bw.close();
							webBrowser.setURL(f.toURI().toURL());
        } catch (Exception e){
        	e.printStackTrace();
        }
	}

	@Override
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A given path is reused and reset first, so nothing left over from an earlier outline
		// remains in it.
		if (dest == null) {
			dest =  new GeneralPath();
		}

		dest.reset();
		Rectangle2D bounds = ((Shape)getValue(BOUNDS_KEY)).getBounds2D();

		// The rectangle is traced from top-left to top-right, bottom-right and bottom-left. For
		// bounds (10,20,320,240) the points are (10,20), (330,20), (330,260) and (10,260).
		dest.moveTo((float)bounds.getX(), (float)bounds.getY());
		dest.lineTo((float)(bounds.getX()+bounds.getWidth()), (float)bounds.getY());
		dest.lineTo((float)(bounds.getX()+bounds.getWidth()), (float)(bounds.getY()+bounds.getHeight()));
		dest.lineTo((float)(bounds.getX()), (float)(bounds.getY()+bounds.getHeight()));
		dest.lineTo((float)bounds.getX(), (float)bounds.getY());
		dest.closePath();

		return dest;
	}

	@Override
	public void paintMember(float frame, Graphics2D g) {
		// The preview is always painted. The overlay is added only when the rendering hint asks
		// for controls.
		paintSWFPreview(g);
		if (VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(
				VisualComponent.KEY_INCLUDE_CONTROLS))){
			paintSWFOverlay(g);
		}
	}

	private void paintSWFOverlay(Graphics2D g) {
		Rectangle2D bounds = getBounds();

		// The icon fills a 50-pixel square at the bottom-right corner when both sides exceed 100.
		// The border is drawn when both sides exceed 10. For bounds (0,0,320,240), the icon spans
		// (270,190) to (320,240) and the border is drawn at (2,2) with size 316x236.
		if (bounds.getWidth()>100 && bounds.getHeight()>100)
			g.drawImage(FLASH_OVERLAY, (int)bounds.getMaxX()-50, (int)bounds.getMaxY()-50, (int)bounds.getMaxX(), (int)bounds.getMaxY(),
					0, 0, FLASH_OVERLAY.getWidth(), FLASH_OVERLAY.getHeight(), null);
		if (bounds.getWidth()>10 && bounds.getHeight()>10)
		{
			g.setStroke(new BasicStroke(2));
			g.setColor(Color.black);
			g.drawRect((int)bounds.getMinX()+2, (int)bounds.getMinY()+2, (int)bounds.getWidth()-4, (int)bounds.getHeight()-4);
		}
	}

	private void paintSWFPreview(Graphics2D g) {

		Rectangle2D bounds = getBounds();

		BufferedImage img = getPreview();
			// With no preview, the bounds are filled dark gray. Otherwise the image is stretched
			// to the bounds over a dark gray background.
			if (img == null) {
						g.setColor(Color.darkGray);
						g.fill(bounds);
			} else {
					g.drawImage(img, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getMaxX(), (int)bounds.getMaxY(),
									0, 0, img.getWidth(), img.getHeight(), Color.darkGray, null);
			}
	}

	public BufferedImage getPreview() {
		BufferedImage bi = (BufferedImage)getTransientValue(PREVIEW_KEY);
		// Reloads from the cache only when the image is missing and a cache file is recorded. The
		// setPreview call does not write to the cache again, because the file reference is still
		// set.
		if (bi == null && getTransientValue(PREVIEW_FILE) != null) {
			try {
				bi = uncache(null, PREVIEW_FILE);
				setPreview(bi);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bi;
	}

	@Override
	public void translateMember(double dx, double dy) {
		Rectangle2D bounds = ((Shape)getValue(BOUNDS_KEY)).getBounds2D();
		// Only the position changes. For example, (10,20,320,240) with dx 5 and dy -5 becomes
		// (15,15,320,240).
		bounds.setFrame(bounds.getX()+dx, bounds.getY()+dy, bounds.getWidth(), bounds.getHeight());
		setValue(BOUNDS_KEY, bounds);
	}

	/**
	 * Loaded once when the class is initialised, and shared by every member's overlay.
	 */
	private static BufferedImage FLASH_OVERLAY = Tech4Learning.getImage("visual/resources/flash.png");

        private void writeObject(ObjectOutputStream out) throws IOException{

                // The version float is written before the superclass data, and readObject reads
                // the two in the same order.
                out.writeFloat(version);
                super.writeObjectData(out);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{

                // Reads the version float so that the stream is positioned at the superclass data.
                float fileVersion = in.readFloat();
                super.readObjectData(in);
        }

	@Override
	public void cache() {
	    super.cache();
	}

//	STAX area
	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	abstract public String getXMLObjectType();
	@Override
	abstract public DocumentNode cloneNode();

	public void flipHorizontal(Rectangle2D boundsToUse) {
		throw new UnsupportedOperationException();
	}

	public void flipVertical(Rectangle2D boundsToUse) {
		throw new UnsupportedOperationException();
	}

        public boolean isLooping(){
		// A missing value counts as looping, so members loaded without this key loop by default.
		Boolean b = (Boolean) getValue(LOOPING_KEY);
		if (b==null){
			return true;
		}
		return b.booleanValue();
        }

        public void setLooping(boolean loop) {
		// A value is stored only when the requested state differs from the current one, so an
		// unset member stays unset when set to true.
		if (loop != isLooping()){
                setValue(LOOPING_KEY,new Boolean(loop));
		}
	}

	@Override
	public void setUntransformedBounds(Rectangle2D bounds) {
		// Replaces the rectangle that every geometry method reads.
		setValue(BOUNDS_KEY, bounds);
	}

  abstract public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception;
  abstract public String getSWFURL() throws MalformedURLException, IOException, URISyntaxException;
  
	public static class YouTube extends ExternalWebContentMember{

		public static final String XML_TYPE = "youtube_web_object";
		public static final String YOU_TUBE_TYPE = "YouTube";
		/**
		 * the video ID from the URL
		 */
		public static final String YOUTUBE_ID_KEY = "youtube_id";

		/**
		 * Cancellation is checked before and after loading. The preview request runs last, so a
		 * cancelled load never reaches the network.
		 */
		public YouTube(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
			loadKeys(docReader, context);
			loadNoChildren(docReader, context, null);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
			generatePreview();
		}

		public YouTube(YouTube m) {
			assign(m);
			generatePreview();
		}

		public YouTube(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			loadKeys(tag, resources);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			generatePreview();
		}

		/**
		 * New members start with 320x240 bounds at the origin. The ID must be set before
		 * generatePreview, because the preview query uses it.
		 */
		public YouTube(String fullURL, String id) {
			super(fullURL);
			setYouTubeID(id);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}

		private void setYouTubeID(String id) {
			setValue(YOUTUBE_ID_KEY, id);
		}

		private String getYouTubeID() {
			return (String) getValue(YOUTUBE_ID_KEY);
		}

		@Override
		public DocumentNode cloneNode() {
			return new YouTube(this);
		}

		@Override
		public String getXMLObjectType() {
			return XML_TYPE;
		}

		@Override
		public String getExternalType() {
			return YOU_TUBE_TYPE;
		}

		@Override
		protected String getExternalID() {
			return getYouTubeID();
		}
	}

	public static class Wixie extends ExternalWebContentMember{

		public static final String WIXIE_TYPE = "Wixie";
		public static final String WIXIE_ID_KEY = "wixie_id";
		public static final String WIXIE_USER_TYPE_KEY = "wixie_user_type";
		public static final String WIXIE_ROOT_KEY = "wixie_root_dir";
		public static final String XML_TYPE = "wixie_web_object";

		public Wixie(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
			loadKeys(docReader, context);

			loadNoChildren(docReader, context, null);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			generatePreview();
		}

		public Wixie(Wixie m) {
			assign(m);
			generatePreview();
		}

		public Wixie(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			loadKeys(tag, resources);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			generatePreview();
		}

		/**
		 * When srcID is null, the ID is taken from the URL path. For "x/y/123/wixie.html" the
		 * split gives [x, y, 123, wixie.html]; the last part matches wixie.html, so the ID is
		 * "123". The root stored under WIXIE_ROOT_KEY is "x/y/123/", everything up to and
		 * including the last slash.
		 */
		public Wixie(String fullURL, String srcID) {
			super(fullURL);
			if (srcID==null){
				String [] u = fullURL.split("/");
				int i = u.length-1;
				if (u[i].equalsIgnoreCase("wixie.html")){
					--i;
				}
				srcID = u[i];
			}
			setWixieID(srcID);
			int l = fullURL.lastIndexOf("/");
			if (l < fullURL.length()){
				fullURL = fullURL.substring(0, l+1);
			}
			setValue(WIXIE_ROOT_KEY, fullURL);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}

		private void setWixieID(String id) {
			setValue(WIXIE_ID_KEY, id);
		}

		@Override
		public DocumentNode cloneNode() {
			return new Wixie(this);
		}

		@Override
		public String getXMLObjectType() {
			return XML_TYPE;
		}

		@Override
		public String getExternalType() {
			return WIXIE_TYPE;
		}

		@Override
		protected String getExternalID() {
			return getWixieID();
		}

		@Override
		protected String getExternalUserType() {
			return getWixieUserType();
		}

		/**
		 * Writes a page wrapping the external embed code, sized to the on-screen bounds,
		 * and loads it into the browser. The embed still uses the isLooping boolean.
		 */
		@Override
		protected void setBrowserContent(IWebBrowser webBrowser){
	        try {
				// The embed is sized from the on-screen bounds less 20 pixels on each axis. For
				// example, 320x240 shown at scale 1 gives an embed of 300x220.
				Rectangle2D bounds = getVisualCanvasPanel().transformToScreen(getBounds());
				int w = (int)Math.round(bounds.getWidth()) - 20;
				int h = (int)Math.round(bounds.getHeight()) - 20;
				// The meta tag declares UTF-8, and the writer below uses the same charset, so
				// characters in the embed markup are read back correctly.
				String content = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title><style>body { margin: 0px; overflow:hidden }</style></head><body scroll=\"no\">"+generateObjectEmbed(""+w, ""+h, false)+"</body></html>";
				File f = FileManager.createTempFile(getID(), null, "tmp", "html", true);
				BufferedWriter bw = new BufferedWriter(new FileWriter(f, StandardCharsets.UTF_8));
				bw.write(content);
				bw.close();
				webBrowser.setURL(f.toURI().toURL());
	        } catch (Exception e){
	        	e.printStackTrace();
	        }
		}

		private String getWixieUserType() {
			return (String)getValue(WIXIE_USER_TYPE_KEY);
		}

		private String getWixieID() {
			return (String) getValue(WIXIE_ID_KEY);
		}
	}


	/**
	 * Takes its ID from its own key and sends no usertype. All other behaviour comes from
	 * ExternalWebContentMember.
	 */
	public static class TeacherTube extends ExternalWebContentMember{

		public static final String TEACHER_TUBE_TYPE = "TeacherTube";
		private static final String TEACHERTUBE_ID_KEY = "teachertube_id";
		public static final String XML_TYPE = "teachertube_web_object";

		public TeacherTube(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
			loadKeys(docReader, context);
			loadNoChildren(docReader, context, null);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
			generatePreview();
		}

		public TeacherTube(TeacherTube m) {
			assign(m);
			generatePreview();
		}

		public TeacherTube(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			loadKeys(tag, resources);

			if (cancellable != null && cancellable.isCancelled()) {
				throw new UserCancelledException();
			}

			generatePreview();
		}

		public TeacherTube(String fullURL, String id) {
			super(fullURL);
			setTeacherTubeID(id);
			setBounds(new Rectangle2D.Double(0, 0, 320, 240));
			generatePreview();
		}

		private void setTeacherTubeID(String id) {
			setValue(TEACHERTUBE_ID_KEY, id);
		}

		@Override
		public String getExternalType() {
			return TEACHER_TUBE_TYPE;
		}

		@Override
		protected String getExternalID() {
			return (String) getValue(TEACHERTUBE_ID_KEY);
		}

		@Override
		public DocumentNode cloneNode() {
			return new TeacherTube(this);
		}

		@Override
		public String getXMLObjectType() {
			return XML_TYPE;
		}
	}

        /**
         * Like the other external members, its constructors load or set the ID and then fetch a
         * preview from the interface.
         */
        public static class T4LConnect extends ExternalWebContentMember{

                  public static final String XML_TYPE = "t4lconnect_web_object";
                  public static final String CONNECT_TYPE = "Connect";
                  private static final String T4LCONNECT_ID_KEY = "t4lconnect_id";

                  public T4LConnect(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
                          if (cancellable != null && cancellable.isCancelled()) {
                                  throw new UserCancelledException();
                          }
                          loadKeys(docReader, context);
                          loadNoChildren(docReader, context, null);

                          if (cancellable != null && cancellable.isCancelled()) {
                                  throw new UserCancelledException();
                          }
                          generatePreview();
                  }

                  public T4LConnect(T4LConnect m) {
                          assign(m);
                          generatePreview();
                  }

                  public T4LConnect(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
                          if (cancellable != null && cancellable.isCancelled()) {
                                  throw new UserCancelledException();
                          }

                          loadKeys(tag, resources);

                          if (cancellable != null && cancellable.isCancelled()) {
                                  throw new UserCancelledException();
                          }

                          generatePreview();
                  }

                  public T4LConnect(String fullURL, String id) {
                          super(fullURL);
                          setT4LConnectID(id);
                          setBounds(new Rectangle2D.Double(0, 0, 320, 240));
                          generatePreview();
                  }

                  private void setT4LConnectID(String id) {
                          setValue(T4LCONNECT_ID_KEY, id);
                  }

                  @Override
                  protected String getExternalID() {
                          return (String) getValue(T4LCONNECT_ID_KEY);
                  }

                  @Override
                  public String getExternalType() {
                          return CONNECT_TYPE;
                  }

                  @Override
                  public DocumentNode cloneNode() {
                          return new T4LConnect(this);
                  }

                  @Override
                  public String getXMLObjectType() {
                          return XML_TYPE;
                  }
  }

}
