/*
 * Wraps a StAX event reader over a byte-counting stream, so callers can report progress against
 * the total size. The constructor moves the reader up to the root start element without passing
 * it, and reads the root's type and version; the first nextEvent then returns the root. nextEvent
 * records each event as current, and getElementText clears it because the reader has moved past
 * the element's end.
 */
package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a document's XML as a stream of events (javax.xml.stream), remembering the current event
 * and how far into the data it is. The root element's <code>type</code> and
 * <code>version</code> are known before anything is read.
 */
public class StaxDocumentReader {
	/** The internal version written into new documents. */
	public static final float INTERNAL_VERSION = 1.0f;

	private final CountingStream counter;
	private final XMLEventReader reader;
	private final long size;
	private XMLEvent current;
	private String documentType;
	private float internalVersion;

	public StaxDocumentReader(File file) throws IOException, XMLStreamException {
		// file.length() gives the size used for progress, and close() closes the FileInputStream
		// through the counting stream.
		this(new FileInputStream(file), file.length());
	}

	/** <code>size</code> is the length of the data, or -1 if unknown. */
	public StaxDocumentReader(InputStream in, long size) throws XMLStreamException {
		this.size = size;
		// Counting sits above the buffer, so the count is the bytes handed to the parser, which
		// may read ahead of the event it last returned.
		counter = new CountingStream(new BufferedInputStream(in));
		XMLInputFactory f = XMLInputFactory.newInstance();
		// DTD support is turned off, so the parser does not process document type declarations.
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		reader = f.createXMLEventReader(counter);
		// skip anything before the root element; no event is current until the first is read
		while (reader.hasNext() && !reader.peek().isStartElement())
			reader.nextEvent();
		if (reader.hasNext()) {
			StartElement root = reader.peek().asStartElement();
			documentType = XMLUtils.getAttribute(root, "type", null);
			String v = XMLUtils.getAttribute(root, "version", null);
			// A version that is not a number makes the constructor throw NumberFormatException.
			// Data with no root element leaves the type null and the version 0.
			internalVersion = v == null ? 0 : Float.parseFloat(v);
		}
	}

	public XMLEvent currentEvent() {
		return current;
	}

	public boolean hasNext() {
		return reader.hasNext();
	}

	public XMLEvent nextEvent() throws XMLStreamException {
		current = reader.nextEvent();
		return current;
	}

	/** The next event, without moving past it. */
	public XMLEvent peek() throws XMLStreamException {
		return reader.peek();
	}

	/** Reads the text of the element just started, through its end element. */
	public String getElementText() throws XMLStreamException {
		String s = reader.getElementText();
		current = null;
		return s;
	}

	/** How many bytes have been read so far. */
	public int currentPosition() {
		// The count is clamped, so data longer than Integer.MAX_VALUE bytes reports that value.
		return (int) Math.min(Integer.MAX_VALUE, counter.count);
	}

	public long getSize() {
		return size;
	}

	/** The root element's type, such as "movie", or null. */
	public String getDocumentType() {
		return documentType;
	}

	/** The root element's version, or 0 for documents that do not give one. */
	public float getDocumentInternalVersion() {
		return internalVersion;
	}

	public void close() {
		try {
			reader.close();
			counter.close();
		} catch (Exception e) {
			// A failure while closing is printed rather than thrown.
			e.printStackTrace();
		}
	}

	static class CountingStream extends FilterInputStream {
		long count;

		CountingStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int k = super.read();
			// End of stream (-1) is not counted.
			if (k != -1)
				count++;
			return k;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int k = super.read(b, off, len);
			// Only positive counts are added, so -1 at the end and 0 leave the count alone.
			// FilterInputStream.read(byte[]) goes through this method, so each byte is counted
			// once.
			if (k > 0)
				count += k;
			return k;
		}
	}
}
