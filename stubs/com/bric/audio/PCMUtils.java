/*
 * A small replacement for outside code (com.bric.audio.PCMUtils), written from its callers:
 * reads one PCM sample out of a byte array.
 */
package com.bric.audio;

/** Helpers for raw PCM data. */
public class PCMUtils {
	/**
	 * Decodes the sample of <code>bytesPerSample</code> bytes at <code>offset</code>. Signed
	 * samples come back signed; unsigned ones come back as their unsigned value (0..2^bits-1).
	 */
	public static int decodeSample(byte[] data, int offset, int bytesPerSample, boolean signed, boolean bigEndian) {
		int v = 0;
		for (int i = 0; i < bytesPerSample; i++) {
			int b = data[offset + (bigEndian ? i : bytesPerSample - 1 - i)] & 0xff;
			v = (v << 8) | b;
		}
		if (signed) {
			int shift = 32 - 8 * bytesPerSample;
			v = (v << shift) >> shift;
		}
		return v;
	}
}
