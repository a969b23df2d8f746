/*
 * Supplies a Flash movie member's type name, its cloning and the HTML that embeds its movie.
 * getSWFURL turns the stored source, a URL or a local file, into a URL string; generateObjectEmbed
 * wraps it in an embed tag, and getFlashPreviewHTML sizes that tag from the member's bounds. Both
 * reading constructors throw UserCancelledException before reading anything if the task is already
 * cancelled.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/** A Flash movie file placed on a page, shown in the browser. */
public class VisualSWFMember extends VisualWebBrowserMember {
	private static final long serialVersionUID = 1L;

	protected VisualSWFMember() {
	}

	public VisualSWFMember(StaxDocumentReader reader, DocumentNodeParseContext context, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(reader, context);
		loadNoChildren(reader, context, cancellable);
	}

	public VisualSWFMember(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
	}

	@Override
	public String getXMLObjectType() {
		return "swf";
	}

	@Override
	public DocumentNode cloneNode() {
		// A blank member gets all of this one's values through assign.
		VisualSWFMember m = new VisualSWFMember();
		m.assign(this);
		return m;
	}

	@Override
	public String getSWFURL() throws IOException, URISyntaxException {
		Object src = getValue(SOURCE_FILE_KEY);
		if (src instanceof URL)
			return src.toString();
		if (src instanceof File)
			return ((File) src).toURI().toURL().toString();
		// Any other source, including none, fails here, so embedding and previewing throw this
		// exception too.
		throw new IOException("This Flash member has no movie file.");
	}

	@Override
	public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception {
		// Width and height are inserted as given, and looping comes from isLooping.
		return "<embed src=\"" + getSWFURL() + "\" width=\"" + width + "\" height=\"" + height
				+ "\" allowfullscreen=\"" + allowFullscreen + "\" loop=\"" + isLooping()
				+ "\" type=\"application/x-shockwave-flash\"></embed>";
	}

	@Override
	protected String getFlashPreviewHTML(boolean loop) throws Exception {
		java.awt.geom.Rectangle2D r = getBounds(false, false);
		// Bounds are truncated to whole pixels, e.g. a width of 320.7 gives 320, and fullscreen is
		// always off in the preview.
		return "<html><body style=\"margin:0\">" + generateObjectEmbed("" + (int) r.getWidth(), "" + (int) r.getHeight(), false)
				+ "</body></html>";
	}
}
