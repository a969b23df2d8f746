/*
 * Overrides documentRead to wrap the document entry's bytes in a StaxDocumentReader instead of
 * building a tag tree. Because the override does not call the parent, getMainTag stays null for
 * this reader.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.swing.TaskDescription;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

/**
 * Reads a document package like {@link XMLZipReader}, giving the document as a
 * {@link StaxDocumentReader}.
 */
public class XMLZipSaxReader extends XMLZipReader {
	private StaxDocumentReader documentReader;

	public XMLZipSaxReader(File file, TaskDescription td, String[] ignorableFiles, boolean resolveFiles,
			Cancellable cancellable) {
		super(file, td, ignorableFiles, resolveFiles, cancellable);
	}

	public XMLZipSaxReader(URL url, long size, TaskDescription td, String[] ignorableFiles, Cancellable cancellable) {
		super(url, size, td, ignorableFiles, cancellable);
	}

	public XMLZipSaxReader(InputStream in, long size, TaskDescription td, String[] ignorableFiles,
			Cancellable cancellable) {
		super(in, size, td, ignorableFiles, cancellable);
	}

	@Override
	protected void documentRead(byte[] data) throws XMLStreamException {
		// The size given is the entry's byte length, so the document reader's position and size
		// measure the document alone, not the whole package.
		documentReader = new StaxDocumentReader(new ByteArrayInputStream(data), data.length);
	}

	/** The document's reader, or null until read() has read it. */
	public StaxDocumentReader getDocumentReader() {
		return documentReader;
	}
}
