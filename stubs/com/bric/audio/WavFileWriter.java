/*
 * A small replacement for outside code (com.bric.audio.WavFileWriter), written from its callers:
 * writes a RIFF/WAVE file incrementally; the chunk sizes are filled in on close.
 */
package com.bric.audio;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Writes a WAV file: the format first, then any number of sample blocks. */
public class WavFileWriter {
	private final RandomAccessFile out;
	private long dataStart = -1;

	public WavFileWriter(File file) throws IOException {
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		out.writeBytes("RIFF");
		writeInt(out, 0);
		out.writeBytes("WAVE");
	}

	/** Must be called once, before any samples. */
	public void writeFormat(WavFormatChunk format) throws IOException {
		if (dataStart != -1)
			throw new IllegalStateException("the format was already written");
		format.write(out);
		out.writeBytes("data");
		writeInt(out, 0);
		dataStart = out.getFilePointer();
	}

	/** Appends raw sample bytes, already in the format written. */
	public void writeSample(byte[] data, int offset, int length) throws IOException {
		if (dataStart == -1)
			throw new IllegalStateException("the format must be written first");
		out.write(data, offset, length);
	}

	/** Fills in the sizes (padding the data to an even length) and closes the file. */
	public void close() throws IOException {
		try {
			if (dataStart != -1) {
				long end = out.getFilePointer();
				long dataSize = end - dataStart;
				if (dataSize % 2 == 1)
					out.write(0);
				out.seek(dataStart - 4);
				writeInt(out, (int) dataSize);
				out.seek(4);
				writeInt(out, (int) (out.length() - 8));
			}
		} finally {
			out.close();
		}
	}

	static void writeInt(DataOutput out, int v) throws IOException {
		out.writeInt(Integer.reverseBytes(v));
	}

	static void writeShort(DataOutput out, int v) throws IOException {
		out.writeShort(Short.reverseBytes((short) v));
	}
}
