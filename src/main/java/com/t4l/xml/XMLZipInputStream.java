/*
 * Splits a stream at the first zip signature. The first read, skip or getHeader call runs scan,
 * which copies bytes into the header buffer until the four signature bytes appear. It then pushes
 * those bytes back, so reads start at the zip data.
 */
package com.t4l.xml;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a saved document file as a zip stream. A document file is an XML header (its meta info)
 * followed by zip data; this stream skips the header, keeping it for {@link #getHeader()}. Data
 * that starts with the zip signature passes through unchanged.
 */
public class XMLZipInputStream extends FilterInputStream {
	private static final byte[] SIGNATURE = { 'P', 'K', 3, 4 };

	private final ByteArrayOutputStream header = new ByteArrayOutputStream();
	private boolean scanned = false;

	public XMLZipInputStream(InputStream in) {
		// The pushback buffer is sized to hold the signature, which is all scan ever unreads.
		super(new PushbackInputStream(in, SIGNATURE.length));
	}

	/** The bytes before the zip data (empty for a plain zip). */
	public byte[] getHeader() throws IOException {
		scan();
		return header.toByteArray();
	}

	private void scan() throws IOException {
		if (scanned)
			return;
		scanned = true;
		PushbackInputStream p = (PushbackInputStream) in;
		int matched = 0;
		while (true) {
			int k = p.read();
			if (k == -1) {
				// If no signature appears before the end, any partial match is kept and the whole
				// input becomes header, so later reads see end of stream.
				header.write(SIGNATURE, 0, matched);
				return;
			}
			if (k == (SIGNATURE[matched] & 0xff)) {
				matched++;
				if (matched == SIGNATURE.length) {
					p.unread(SIGNATURE);
					return;
				}
			} else {
				// On a mismatch, the bytes matched so far go to the header. The failing byte may
				// itself start a new match, as when a second 'P' follows a 'P'.
				header.write(SIGNATURE, 0, matched);
				matched = 0;
				if (k == (SIGNATURE[0] & 0xff)) {
					matched = 1;
				} else {
					header.write(k);
				}
			}
		}
	}

	@Override
	public int read() throws IOException {
		scan();
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		scan();
		return super.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		scan();
		return super.skip(n);
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
