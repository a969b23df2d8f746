/*
 * Reads and writes the metadata header that starts a document file. read takes the XML header from
 * XMLZipInputStream and fills the ordered values map and the previews list from its value and
 * preview elements. It then reads the zip entries that follow, attaching each image to the preview
 * whose entry name matches. write emits the same header from the map and list, so a MetaInfo built
 * in memory and written comes back the same through read. Preview images are kept only when read
 * from a file or passed in.
 */
package com.t4l.doc;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * What a document file tells about itself without being opened: values such as
 * <code>creator</code> and <code>fullscreen</code>, and a preview of each page. A saved file
 * starts with this as an XML header (a <code>meta</code> element) before its zip data, whose
 * first entries are the preview images.
 */
public class MetaInfo {
	/** A page's preview: its node ID, name, type, image entry and image. */
	public static class Preview {
		private final long id;
		private final String name, type, imageName;
		private final Dimension imageSize;
		/**
		 * Not final because read fills it in after the preview has been built from the header.
		 */
		private BufferedImage image;

		public Preview(long id, String name, String type, String imageName, BufferedImage image) {
			// The stored size comes from the image, so a preview built this way always writes
			// width and height.
			this(id, name, type, imageName, new Dimension(image.getWidth(), image.getHeight()));
			this.image = image;
		}

		Preview(long id, String name, String type, String imageName, Dimension imageSize) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.imageName = imageName;
			this.imageSize = imageSize;
		}

		public long getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		/** The zip entry holding the image. */
		public String getImageName() {
			return imageName;
		}

		public Dimension getImageSize() {
			// A copy, so callers cannot change the stored size.
			return imageSize == null ? null : new Dimension(imageSize);
		}

		/** The image, or null if it was not read. */
		public BufferedImage getImage() {
			return image;
		}
	}

	/** The entry holding the preview of the whole document. */
	public static final String PREVIEW_ENTRY = "preview.png";

	/**
	 * Insertion order is kept so write emits values in the order they were set or read.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final List<Preview> previews = new ArrayList<Preview>();

	public MetaInfo() {
	}

	public MetaInfo(File file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			read(in, null);
		}
	}

	/**
	 * Reads the header of a document file and the preview images that follow it. A file without
	 * a header gives no values or previews.
	 */
	public MetaInfo(InputStream in, Cancellable cancellable) throws IOException {
		read(in, cancellable);
	}

	private void read(InputStream in, Cancellable cancellable) throws IOException {
		XMLZipInputStream xmlZip = new XMLZipInputStream(in);
		// An empty header means a file without metadata; the stream is then left unread past the
		// header.
		byte[] header = xmlZip.getHeader();
		if (header.length == 0)
			return;
		try {
			XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(header));
			// Moves to the root element; a header whose root is not meta yields nothing.
			r.nextTag();
			if (!r.getLocalName().equals("meta"))
				return;
			while (r.hasNext()) {
				int k = r.next();
				if (k != XMLStreamConstants.START_ELEMENT)
					continue;
				if (r.getLocalName().equals("value")) {
					String key = r.getAttributeValue(null, "key");
					String type = r.getAttributeValue(null, "class");
					// getElementText also consumes the value's end tag, so the loop resumes after
					// it.
					String text = r.getElementText();
					// Only class="boolean" gives a Boolean, and Boolean.valueOf yields false for
					// any text but "true" in any case; every other class is kept as text.
					values.put(key, "boolean".equals(type) ? (Object) Boolean.valueOf(text) : text);
				} else if (r.getLocalName().equals("preview")) {
					String w = r.getAttributeValue(null, "width");
					String h = r.getAttributeValue(null, "height");
					// The id attribute must be a number; width and height are read as a pair, so a
					// width without a height fails to parse.
					previews.add(new Preview(Long.parseLong(r.getAttributeValue(null, "id")), r.getAttributeValue(null, "name"),
							r.getAttributeValue(null, "type"), r.getAttributeValue(null, "image"),
							w == null ? null : new Dimension(Integer.parseInt(w), Integer.parseInt(h))));
				}
			}
		} catch (XMLStreamException e) {
			// not a meta header (a plain XML document, for example)
			values.clear();
			// A header that breaks mid-parse drops whatever was read, leaving no values or
			// previews.
			previews.clear();
			return;
		}
		// The zip data is read from the same stream, picking up right after the header.
		ZipInputStream zip = new ZipInputStream(xmlZip);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			// Cancellation is checked once per entry, before its image is decoded.
			if (cancellable != null && cancellable.isCancelled())
				throw new UserCancelledException();
			Preview p = getPreview(entry.getName());
			// The whole-document preview is skipped, since no Preview names it.
			if (p == null && entry.getName().equals(PREVIEW_ENTRY))
				continue;
			// Preview images come first in the zip, so the first entry that no preview names ends
			// the scan without reading the rest.
			if (p == null)
				break;
			// ImageIO reads from the current entry only, because ZipInputStream ends each entry's
			// data at its boundary.
			p.image = ImageIO.read(zip);
		}
	}

	private Preview getPreview(String imageName) {
		for (Preview p : previews) {
			if (p.imageName.equals(imageName))
				return p;
		}
		return null;
	}

	/** A value such as "creator" (a String) or "fullscreen" (a Boolean), or null. */
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Only Strings and Booleans are kept. */
	public void setValue(String key, Object value) {
		// Passing null removes the key, so write never sees a null value.
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public Iterator<Preview> getPreviews() {
		// Iterates over a copy, so an addPreview during iteration does not disturb it.
		return new ArrayList<Preview>(previews).iterator();
	}

	public void addPreview(Preview p) {
		previews.add(p);
	}

	/** Writes the header; the zip data follows it. */
	public void write(OutputStream out) throws IOException {
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("meta");
			for (Map.Entry<String, Object> e : values.entrySet()) {
				w.writeStartElement("value");
				w.writeAttribute("key", e.getKey());
				w.writeAttribute("class", e.getValue() instanceof Boolean ? "boolean" : "string");
				// The value is written as its text; read turns it back into a Boolean only when
				// class is "boolean".
				w.writeCharacters(e.getValue().toString());
				w.writeEndElement();
			}
			for (Preview p : previews) {
				w.writeEmptyElement("preview");
				w.writeAttribute("id", Long.toString(p.id));
				if (p.name != null)
					w.writeAttribute("name", p.name);
				if (p.type != null)
					w.writeAttribute("type", p.type);
				w.writeAttribute("image", p.imageName);
				if (p.imageSize != null) {
					w.writeAttribute("width", Integer.toString(p.imageSize.width));
					w.writeAttribute("height", Integer.toString(p.imageSize.height));
				}
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.flush();
			// The newline follows the end of the XML, before the caller writes the zip data.
			out.write('\n');
		} catch (XMLStreamException e) {
			// Writer failures are turned into IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
	}
}
