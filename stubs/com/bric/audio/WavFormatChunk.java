/*
 * A small replacement for outside code (com.bric.audio.WavFormatChunk), written from its callers:
 * the "fmt " chunk of a WAV file.
 */
package com.bric.audio;

import java.io.DataOutput;
import java.io.IOException;

/** The format of the samples in a WAV file. */
public class WavFormatChunk {
	/** 1 is plain PCM. */
	public final int compressionCode;
	public final int channels;
	public final long sampleRate;
	public final int bitsPerSample;

	public WavFormatChunk(int compressionCode, int channels, long sampleRate, int bitsPerSample) {
		this.compressionCode = compressionCode;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
	}

	public int getBlockAlign() {
		return channels * ((bitsPerSample + 7) / 8);
	}

	/** Writes the whole chunk, header included (little-endian fields). */
	void write(DataOutput out) throws IOException {
		out.writeBytes("fmt ");
		WavFileWriter.writeInt(out, 16);
		WavFileWriter.writeShort(out, compressionCode);
		WavFileWriter.writeShort(out, channels);
		WavFileWriter.writeInt(out, (int) sampleRate);
		WavFileWriter.writeInt(out, (int) (sampleRate * getBlockAlign()));
		WavFileWriter.writeShort(out, getBlockAlign());
		WavFileWriter.writeShort(out, bitsPerSample);
	}
}
