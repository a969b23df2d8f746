/*
 * Turns serialized documents into DocumentNode trees. A file or URL is first wrapped in a
 * DocumentResource, which opens it with either a streaming reader or an older whole-tree XMLTag
 * reader, depending on DocumentParser.isUsingSax(), and records the document type and a parse
 * context. getDocumentNode then checks validity and a type predicate before handing the resource
 * to VisualMember. The static createVisualMember and createDocumentNode methods dispatch on the
 * type string to the matching node class, report progress to an optional TaskDescription, and run
 * each node they build through the shared deprecation filters before returning it; unknown types
 * throw IllegalArgumentException.
 */
package com.t4l.visual;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.t4l.Cancellable;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.deprecated.AltTagDeprecationFilter;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.visual.deprecated.ShadowDeprecationFilter;
import com.t4l.visual.deprecated.StatesDeprecationFilter;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class DocumentNodeFactory
{

	/**
	 * An opened document source; type and loadContext stay null when opening found no document, so
	 * check isValid before reading them.
	 */
	public static abstract class DocumentResource
	{
		public abstract boolean isValid();

		public String type;
		public DocumentNodeParseContext loadContext;

		/**
		 * Picks the reader implementation from the global DocumentParser setting, so one factory
		 * can yield either subclass depending on that switch.
		 */
		public static DocumentResource create(final File file, final TaskDescription taskDescription,
				final String[] ignorableFiles,
				final boolean resolveFiles,
				final Cancellable cancellable) throws IOException, XMLStreamException
		{
			if (DocumentParser.isUsingSax()) {
				return new StaxDocumentResource(file, taskDescription, ignorableFiles, resolveFiles, cancellable);
			}
			else {
				return new OldDocumentResource(file, taskDescription, ignorableFiles, resolveFiles, cancellable);
			}
		}

		/**
		 * The URL form takes no resolveFiles option, and URI conversion or read failures surface
		 * as a plain Exception.
		 */
		public static DocumentResource create(final URL url, final TaskDescription taskDescription,
				final String[] ignorableFiles,
				final Cancellable cancellable) throws Exception
		{
			if (DocumentParser.isUsingSax()) {
				return new StaxDocumentResource(url, taskDescription, ignorableFiles, cancellable);
			}
			else {
				return new OldDocumentResource(url, taskDescription, ignorableFiles, cancellable);
			}
		}
	}

	/**
	 * Streaming resource; docReader is null when the archive held no main document reader, and
	 * isValid reports exactly that.
	 */
	public static class StaxDocumentResource extends DocumentResource
	{
		private XMLZipSaxReader reader;
		public StaxDocumentReader docReader;
		/**
		 * Assigned only by the URL constructor, so file-based contexts get a null base URL.
		 */
		private String contextURL;

		public StaxDocumentResource(
				final File file,
				final TaskDescription taskDescription,
				final String[] ignorableFiles,
				final boolean resolveFiles,
				final Cancellable cancellable) throws IOException, XMLStreamException
		{
			// A plain .xml file is read directly without unpacking; it has no resources of its own.
			if (MiscIO.getSuffix(file).equals("xml")) {
				docReader = new StaxDocumentReader(file);
				this.type = docReader.getDocumentType();
				// contextURL is still null at this point and no resource map exists, so the
				// context carries neither.
				this.loadContext = new DocumentNodeParseContext(contextURL, null);
			}
			else {
				this.reader = new XMLZipSaxReader(file, taskDescription, ignorableFiles, resolveFiles, cancellable);
				initZip();
			}
		}

		public StaxDocumentResource(URL url, TaskDescription taskDescription,
				String[] ignorableFiles,
				Cancellable cancellable) throws Exception
		{
			// Converted before the reader is created so initZip can pass it to the parse context;
			// a URL that is not a valid URI throws here first.
			contextURL = url.toURI().toString();
			this.reader = new XMLZipSaxReader(url, -1, taskDescription, ignorableFiles, cancellable);
			initZip();
		}

		private void initZip() throws IOException
		{
			// The archive is read fully before getDocumentReader and resourceMap are consulted.
			reader.read();
			docReader = reader.getDocumentReader();
			if (docReader == null) {
				// Leaves type and loadContext null; isValid then returns false and getDocumentNode
				// returns null instead of throwing.
				return;
			}

			this.type = docReader.getDocumentType();
			this.loadContext = new DocumentNodeParseContext(contextURL, reader.resourceMap);
		}

		@Override
		public boolean isValid()
		{
			return (docReader != null);
		}
	}

	/**
	 * Whole-tree resource: the archive's main tag is parsed into XMLTag form, and document holds
	 * its document child.
	 */
	public static class OldDocumentResource extends DocumentResource
	{
		private final XMLZipReader reader;
		public XMLTag document;

		public OldDocumentResource(
				final File file,
				final TaskDescription taskDescription,
				final String[] ignorableFiles,
				final boolean resolveFiles,
				final Cancellable cancellable) throws IOException
		{
			this.reader = new XMLZipReader(file, taskDescription, ignorableFiles, resolveFiles, cancellable);
			init();
		}

		public OldDocumentResource(URL url, TaskDescription taskDescription,
				String[] ignorableFiles,
				Cancellable cancellable) throws Exception
		{
			this.reader = new XMLZipReader(url, -1, taskDescription, ignorableFiles, cancellable);
			init();
		}

		private void init() throws IOException
		{
			reader.read();
			XMLTag tag = reader.getMainTag();
			if (tag == null) {
				// No main tag, so document stays null and isValid reports false.
				return;
			}
			this.document = tag.getTag("document");

			this.type = document.getTag("type").getValue();
			// The context gets no base URL here, only the archive's resource map.
			this.loadContext = new DocumentNodeParseContext(null, reader.resourceMap);
		}

		@Override
		public boolean isValid()
		{
			return (document != null);
		}
	}

	public static final String PREVIEW_PNG = "preview.png";
	public static final String LARGE_PREVIEW_PNG = "large_preview.png";
	/**
	 * The larger preview is listed first; the default constructor passes this array as the files
	 * to ignore.
	 */
	public static final String[] ALL_PREVIEW_PNGS = { LARGE_PREVIEW_PNG, PREVIEW_PNG };

	/**
	 * Settings handed to every DocumentResource this factory opens; taskDescription and
	 * cancellable may be null, as the default constructor shows.
	 */
	TaskDescription taskDescription;
	boolean resolveFiles;
	String[] ignorableFiles;
	boolean makeIndeterminate;
	Cancellable cancellable;

	public DocumentNodeFactory()
	{
		// Defaults: no progress reporting, embedded file includes resolved, both preview images
		// ignored, indeterminate, no cancellation.
		this(null, true, ALL_PREVIEW_PNGS, true, null);
	}

	public DocumentNodeFactory(TaskDescription td, boolean resolveEmbeddedFileIncludes, String[] ignorableFiles, boolean makeIndeterminate,
			Cancellable cancellable)
	{
		this.taskDescription = td;
		this.resolveFiles = resolveEmbeddedFileIncludes;
		this.ignorableFiles = ignorableFiles;
		this.makeIndeterminate = makeIndeterminate;
		this.cancellable = cancellable;
	}

	public DocumentNode getDocumentNode(URL url) throws Exception
	{
		return getDocumentNode(url, ANY_TYPE);
	}

	public DocumentNode getDocumentNode(File file) throws IOException, XMLStreamException
	{
		return getDocumentNode(file, ANY_TYPE);
	}

	public DocumentNode getDocumentNode(URL url, Predicate<? super String> typePredicate) throws Exception
	{
		DocumentResource info = DocumentResource.create(url, taskDescription, ignorableFiles, cancellable);
		return getDocumentNode(info, typePredicate);
	}

	public DocumentNode getDocumentNode(File file, Predicate<? super String> typePredicate) throws IOException, XMLStreamException
	{
		DocumentResource info = DocumentResource.create(file, taskDescription, ignorableFiles, resolveFiles, cancellable);
		return getDocumentNode(info, typePredicate);
	}

	/**
	 * Returns null, never throws, in three cases: the resource found no document, the predicate
	 * rejects its type, or VisualMember does not support the type. Example: with CANVAS_TYPE, a
	 * resource of type "shape" stops at the predicate; a "canvas" resource passes it but still
	 * needs VisualMember support.
	 */
	public DocumentNode getDocumentNode(DocumentResource info, Predicate<? super String> typePredicate)
	{
		if (!info.isValid() || !typePredicate.apply(info.type)) {
			return null;
		}
		if (VisualMember.supportsXMLType(info.type)) {
			return VisualMember.createVisualMember(info, null);
		}
		else {
			return null;
		}

	}

	/**
	 * Run in array order on each node the static create methods build; the array is static, so it
	 * is shared by every factory.
	 */
	static DeprecationFilter[] depFilters = { new AltTagDeprecationFilter(),
			new StatesDeprecationFilter(),
			new ShadowDeprecationFilter(),
	};

	/**
	 * Accepts exactly the types VisualMember.supportsXMLType accepts.
	 */
	public static final Predicate<String> MEMBER_TYPE = new Predicate<String>() {
		@Override
		public boolean apply(String arg)
		{
			if (VisualMember.supportsXMLType(arg)) {
				return true;
			}
			else {
				return false;
			}
		}
	};

	public static final Predicate<String> CANVAS_TYPE = new Predicate<String>() {
		@Override
		public boolean apply(String arg)
		{
			// Case-sensitive, and false for null because the literal is the receiver.
			return "canvas".equals(arg);
		}
	};

	public static final Predicate<String> ANY_TYPE = Predicates.alwaysTrue();

	/**
	 * Passes a type that is exactly "canvas" or one VisualMember supports.
	 */
	public static final Predicate<String> CANVAS_OR_MEMBER_TYPE = Predicates.or(CANVAS_TYPE, MEMBER_TYPE);

	public VisualMember getVisualMember(File f) throws IOException, XMLStreamException
	{
		// MEMBER_TYPE limits the node to member types before the cast; a null result passes
		// through the cast unchanged.
		return (VisualMember) getDocumentNode(f, MEMBER_TYPE);
	}

	public VisualMember getVisualMember(URL url) throws Exception
	{
		return (VisualMember) getDocumentNode(url, MEMBER_TYPE);
	}

	public static void addDeprecationFilter(DeprecationFilter filter)
	{
		// Copies into an array one longer and swaps the static reference, so the new filter runs
		// after all existing ones. Example: with the three built-in filters, d has length 4 and
		// the new filter sits at index 3.
		DeprecationFilter[] d = new DeprecationFilter[depFilters.length + 1];
		for (int i = 0; i < depFilters.length; i++) {
			d[i] = depFilters[i];
		}
		d[depFilters.length] = filter;
		depFilters = d;
	}

	static void filterDeprecatedFeatures(DocumentNode m)
	{
		for (int i = 0; i < depFilters.length; i++) {
			depFilters[i].filter(m);
		}
	}

	/**
	 * Builds a member from an already-parsed XMLTag tree; the type child is required and
	 * lowercased first, so "Shape" and "shape" both match.
	 */
	public static VisualMember createVisualMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td)
	{
		XMLTag type = tag.getTag("type");
		if (type == null)
			throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");

		String t = type.getValue().toLowerCase();
		// Progress is the tag's offset from the root, set only with a determinate TaskDescription
		// and an offset below its maximum. Example: maximum 500, offset 320 sets progress to 320;
		// offset 600 leaves it unchanged.
		if (td != null && !td.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < td.getMaximum()) {
				td.setProgress(k);
			}
		}

		VisualMember returnValue = null;
		if (t.equals("shape"))
			returnValue = new VisualShape(tag, resourceTable, td);
		else if (t.equals("table"))
			returnValue = new VisualTable(tag, resourceTable, td);
		else if (t.equals("image"))
			returnValue = new VisualImage(tag, resourceTable, td);
		else if (t.equals("imageselection"))
			returnValue = new ImageSelection(tag, resourceTable, td);
		else if (t.equals("text"))
			returnValue = new VisualTextBox(tag, resourceTable, td);
		else if (t.equals("group") || t.equals("netcast"))
			returnValue = VisualGroup.factory.read(tag, resourceTable, td);
		else if (t.equals("animation"))
			returnValue = VisualAnimationMember.read(tag, resourceTable, td);
		else if (t.equals("bubble"))
			returnValue = VisualBubble.readBubble(tag, resourceTable, td);
		else if (t.equals("box"))
			returnValue = VisualShape.convertVisualBox(tag, resourceTable, td);
		else if (t.equals("scroll"))
			returnValue = VisualScrollPane.read(tag, resourceTable, td);
		else if (t.equals("netcast_channel"))
			returnValue = new VisualNetcastChannel(tag, resourceTable, td);
		else if (t.equals("netcast_episode"))
			returnValue = new VisualNetcastEpisode(tag, resourceTable, td);
		else if (t.equals("swf")) {
			returnValue = new VisualSWFMember(tag, resourceTable, td);
		}
		else if (t.equals("t4lconnect_web_object")) {
			returnValue = new VisualWebBrowserMember.T4LConnect(tag, resourceTable, td);
		}
		else if (t.equals("teachertube_web_object")) {
			returnValue = new VisualWebBrowserMember.TeacherTube(tag, resourceTable, td);
		}
		else if (t.equals("wixie_web_object")) {
			returnValue = new VisualWebBrowserMember.Wixie(tag, resourceTable, td);
		}
		else if (t.equals("youtube_web_object")) {
			returnValue = new VisualWebBrowserMember.YouTube(tag, resourceTable, td);
		}

		// Filters run before returning, so callers only ever see the filtered member.
		if (returnValue != null) {
			filterDeprecatedFeatures(returnValue);
			return returnValue;
		}
		throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + t
				+ "\".  I don't know how to interpret this object.");
	}

	/**
	 * Requires a VisualMember; any other supported node fails with the "incorrect context"
	 * exception.
	 */
	public static VisualMember createVisualMember(StaxDocumentReader docReader,
			DocumentNodeParseContext context,
			TaskDescription td)
	{
		return createDocumentNode(docReader, context, td, null, VisualMember.class);
	}

	/**
	 * Accepts any supported node type, with no thumbnail size.
	 */
	public static DocumentNode createDocumentNode(StaxDocumentReader docReader,
			DocumentNodeParseContext context,
			TaskDescription td)
	{
		return createDocumentNode(docReader, context, td, null, DocumentNode.class);
	}

	/**
	 * Reads the type and optional resource attribute, then dispatches. classOfChildren limits
	 * which node classes the caller accepts, thumbnailSize reaches only chapter and pixie3 nodes,
	 * and resource reaches only the two canvas types.
	 */
	public static <T extends DocumentNode> T createDocumentNode(StaxDocumentReader docReader,
			DocumentNodeParseContext context,
			TaskDescription td,
			Dimension thumbnailSize,
			Class<T> classOfChildren)
	{
		String type = "undefined";
		String resource = null;
		// If the reader already sits on an event past the document start, its attributes are used
		// without advancing; otherwise events are consumed up to the first start element, and
		// break search leaves the labeled block there.
		search: if (docReader.currentEvent() != null && !docReader.currentEvent().isStartDocument()) {
			type = XMLUtils.getAttribute(docReader.currentEvent(), "type");
			resource = XMLUtils.getAttribute(docReader.currentEvent(), "resource", null);
		}
		else {
			try {
				// With no start element left, type stays "undefined", matches no branch and ends
				// in the unsupported-type exception.
				while (docReader.hasNext()) {
					XMLEvent event = docReader.nextEvent();
					if (event.isStartElement()) {
						type = XMLUtils.getAttribute(event, "type");
						resource = XMLUtils.getAttribute(event, "resource", null);
						break search;
					}
				}
			}
			catch (XMLStreamException E) {
				// Stream errors are rethrown unchecked, so callers see one exception type for
				// unreadable and unsupported input alike.
				throw new IllegalArgumentException("The XML object could not be read.", E);
			}
		}

		if (td != null && !td.isIndeterminate()) {
			// Same rule as the XMLTag path, but the progress value is the reader's current
			// position.
			int k = docReader.currentPosition();
			if (k < td.getMaximum()) {
				td.setProgress(k);
			}
		}

		DocumentNode returnValue = null;
		// Always true; passed to both canvas constructors.
		boolean printErrors = true;

		// Only chapter, pixie3 and audiotrack compare ignoring case; every other type must match
		// exactly because this path does not lowercase. Example: "Shape" ends in the
		// unsupported-type exception here but is accepted by the XMLTag path.
		if (type.equalsIgnoreCase("chapter")) {
			returnValue = new VisualCanvasGroup(docReader, context, thumbnailSize, false, td);
		}
		else if (type.equalsIgnoreCase("pixie3")) {
			returnValue = new Pixie3Document(docReader, context, thumbnailSize, false, td);
		}
		else if (type.equalsIgnoreCase("audiotrack")) {
			returnValue = new AudioTrack(docReader, context, td);
		}
		else if (type.equals("canvas"))
			returnValue = new VisualCanvas(docReader, resource, context, printErrors, td, null);
		else if (type.equals("transitionCanvas"))
			returnValue = new TransitionCanvas(docReader, resource, context, printErrors, td, null);
		else if (type.equals("audio"))
			returnValue = new AudioEntry(docReader, context, td);
		else if (type.equals("shape"))
			returnValue = new VisualShape(docReader, context, td);
		else if (type.equals("table"))
			returnValue = new VisualTable(docReader, context, td);
		else if (type.equals("image"))
			returnValue = new VisualImage(docReader, context, td);
		else if (type.equals("text"))
			returnValue = new VisualTextBox(docReader, context, td);
		else if (type.equals("group") || type.equals("netcast"))
			returnValue = VisualGroup.factory.read(docReader, context, td);
		else if (type.equals("animation"))
			returnValue = VisualAnimationMember.read(docReader, context, td);
		else if (type.equals("bubble"))
			returnValue = VisualBubble.readBubble(docReader, context, td);
		else if (type.equals("box"))
			returnValue = VisualShape.convertVisualBox(docReader, context, td);
		else if (type.equals("scroll"))
			returnValue = VisualScrollPane.read(docReader, context, td);
		else if (type.equals("netcast_channel"))
			returnValue = new VisualNetcastChannel(docReader, context, td);
		else if (type.equals("netcast_episode"))
			returnValue = new VisualNetcastEpisode(docReader, context, td);
		else if (type.equals("swf")) {
			returnValue = new VisualSWFMember(docReader, context, td);
		}
		else if (type.equals("t4lconnect_web_object")) {
			returnValue = new VisualWebBrowserMember.T4LConnect(docReader, context, td);
		}
		else if (type.equals("teachertube_web_object")) {
			returnValue = new VisualWebBrowserMember.TeacherTube(docReader, context, td);
		}
		else if (type.equals("wixie_web_object")) {
			returnValue = new VisualWebBrowserMember.Wixie(docReader, context, td);
		}
		else if (type.equals("youtube_web_object")) {
			returnValue = new VisualWebBrowserMember.YouTube(docReader, context, td);
		}
		else if (type.equals("movie")) {
			returnValue = new VisualTreeAnimation(docReader, context, td);
		}

		if (returnValue != null) {
			// A supported type built in the wrong context is rejected before any filter runs.
			if (!classOfChildren.isInstance(returnValue)) {
				throw new IllegalArgumentException("The XML object provided a supported type in an incorrect context: \"" + type + "\"");
			}
			else {
				filterDeprecatedFeatures(returnValue);
				return classOfChildren.cast(returnValue);
			}
		}
		else
			throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + type
					+ "\".  I don't know how to interpret this object.");
	}
}
