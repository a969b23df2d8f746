/*
 * Reads a package in one pass through a chain of streams: the source, a buffer, a CRC32 checksum,
 * a counter that reports progress and checks for cancelling, the header-splitting
 * XMLZipInputStream, then ZipInputStream. The document entry's bytes go to documentRead, which
 * subclasses override. Other entries are copied into a temporary folder, which is created when the
 * first such entry arrives. If no document entry is found, the header bytes are tried as a plain
 * XML document. resourceMap is never cleared, so entries from repeated read calls accumulate.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.swing.TaskDescription;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Reads a document package: the XML document entry, and every other entry (images, sounds) as a
 * resource unpacked to a temporary folder and listed in {@link #resourceMap} by entry name.
 * Entries named in the ignorable list (such as the previews) are skipped. This reader gives the
 * document as a tag tree; {@link XMLZipSaxReader} gives it as an event stream.
 */
public class XMLZipReader {
	/** The name of the document entry in a package. */
	public static final String DOCUMENT_ENTRY = "document.xml";

	/** The package's resources by entry name; filled by read(). */
	public Hashtable<String, URL> resourceMap = new Hashtable<String, URL>();

	private final File file;
	private final URL url;
	/**
	 * read leaves a stream given by the caller open, but closes the streams it opens itself.
	 */
	private final InputStream stream;
	private final long size;
	protected final TaskDescription taskDescription;
	/**
	 * This is never null, because a null list becomes empty.
	 */
	private final String[] ignorableFiles;
	/**
	 * Only the File constructor can turn unpacking off; the URL and stream constructors always
	 * unpack.
	 */
	private final boolean resolveFiles;
	protected final Cancellable cancellable;
	private XMLTag mainTag;

	public XMLZipReader(File file, TaskDescription td, String[] ignorableFiles, boolean resolveFiles,
			Cancellable cancellable) {
		this(file, null, null, file.length(), td, ignorableFiles, resolveFiles, cancellable);
	}

	/** <code>size</code> is the length of the data, or -1 if unknown. */
	public XMLZipReader(URL url, long size, TaskDescription td, String[] ignorableFiles, Cancellable cancellable) {
		this(null, url, null, size, td, ignorableFiles, true, cancellable);
	}

	public XMLZipReader(InputStream in, long size, TaskDescription td, String[] ignorableFiles,
			Cancellable cancellable) {
		this(null, null, in, size, td, ignorableFiles, true, cancellable);
	}

	private XMLZipReader(File file, URL url, InputStream in, long size, TaskDescription td,
			String[] ignorableFiles, boolean resolveFiles, Cancellable cancellable) {
		this.file = file;
		this.url = url;
		this.stream = in;
		this.size = size;
		this.taskDescription = td;
		this.ignorableFiles = ignorableFiles == null ? new String[0] : ignorableFiles;
		this.resolveFiles = resolveFiles;
		this.cancellable = cancellable;
	}

	/**
	 * Reads the package and returns the CRC32 checksum of its bytes. Data holding neither a document
	 * entry nor plain XML throws an IOException. With <code>resolveFiles</code> false, resources are
	 * not unpacked.
	 */
	public long read() throws IOException {
		// The constructors set exactly one source; a file is used first, then a URL, then the
		// stream.
		InputStream raw = file != null ? new FileInputStream(file) : url != null ? url.openStream() : stream;
		CheckedInputStream checked = new CheckedInputStream(new BufferedInputStream(raw), new CRC32());
		// A one-element array lets the anonymous stream and advance share a byte count they can
		// both change.
		final long[] count = { 0 };
		InputStream progress = new FilterInputStream(checked) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int k = super.read(b, off, len);
				if (k > 0)
					advance(count, k);
				return k;
			}

			@Override
			public int read() throws IOException {
				int k = super.read();
				if (k != -1)
					advance(count, 1);
				return k;
			}
		};
		// The progress range is the known size, clamped to int. An unknown size (-1) or 0 leaves
		// the progress display as it was.
		if (taskDescription != null && size > 0) {
			taskDescription.setIndeterminate(false);
			taskDescription.setProgress(0, (int) Math.min(Integer.MAX_VALUE, size));
		}
		File dir = null;
		try {
			XMLZipInputStream xmlZip = new XMLZipInputStream(progress);
			ZipInputStream zip = new ZipInputStream(xmlZip);
			boolean found = false;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				String name = entry.getName();
				// Folders, listed names and anything under previews/ are skipped, and
				// ZipInputStream moves past their data on the next getNextEntry.
				if (entry.isDirectory() || isIgnorable(name))
					continue;
				if (name.equals(DOCUMENT_ENTRY)) {
					byte[] data = readFully(zip);
					found = true;
					try {
						// If the package holds the document entry twice, each copy is passed to
						// documentRead and the last one wins.
						documentRead(data);
					} catch (XMLStreamException e) {
						throw new IOException("The document in the package could not be read.", e);
					}
				} else if (resolveFiles) {
					if (dir == null) {
						dir = Files.createTempDirectory("document").toFile();
						// Files are registered for deletion after their folder. deleteOnExit runs
						// in reverse order of registration, so the files go before the folder.
						dir.deleteOnExit();
					}
					File dest = new File(dir, name);
					dest.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(dest)) {
						copy(zip, out);
					}
					dest.deleteOnExit();
					resourceMap.put(name, dest.toURI().toURL());
				}
			}
			// read through to the end so the checksum covers every byte
			byte[] b = new byte[4096];
			while (progress.read(b) != -1)
				;
			// plain XML: the "header" is the document itself
			byte[] header = xmlZip.getHeader();
			if (!found && new String(header, 0, Math.min(header.length, 512), "UTF-8").contains("<document")) {
				try {
					documentRead(header);
				} catch (XMLStreamException e) {
					throw new IOException("The document could not be read.", e);
				}
			} else if (!found)
				throw new IOException("The file is not a document.");
		} finally {
			if (stream == null)
				raw.close();
		}
		// The checksum covers the whole raw data, header and zip together, because
		// CheckedInputStream sits below the header splitting.
		return checked.getChecksum().getValue();
	}

	private void advance(long[] count, int k) {
		// Cancelling is checked on every read, so a UserCancelledException can end read() in the
		// middle of the package.
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
		count[0] += k;
		// Progress never goes past size, even if the data turns out longer than stated.
		if (taskDescription != null && size > 0 && count[0] <= size)
			taskDescription.setProgress((int) count[0]);
	}

	private boolean isIgnorable(String name) {
		for (String s : ignorableFiles) {
			if (s.equals(name))
				return true;
		}
		// Entries under previews/ are always ignorable, whatever the list holds.
		return name.startsWith("previews/");
	}

	/** Receives the document entry's bytes. */
	protected void documentRead(byte[] data) throws XMLStreamException {
		// Subclasses replace this to handle the bytes another way.
		mainTag = XMLTag.read(new ByteArrayInputStream(data));
	}

	/** The top of the document's tag tree (holding the root element), or null. */
	public XMLTag getMainTag() {
		return mainTag;
	}

	static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
	}
}
