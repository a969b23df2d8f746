/*
 * A small replacement for outside code (com.bric.audio.WavPCMAudioInputStreamFilter), written
 * from its callers: turns PCM into the form WAV files store (javax.sound does the conversion).
 */
package com.bric.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** A PCM stream converted to unsigned 8-bit or signed little-endian samples. */
public class WavPCMAudioInputStreamFilter extends AudioInputStream {

	/** WAV stores 8-bit samples unsigned and wider samples signed little-endian. */
	public static boolean isWavCompatible(AudioFormat format) {
		int bits = format.getSampleSizeInBits();
		if (bits == 8)
			return AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding());
		return bits > 8 && AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) && !format.isBigEndian();
	}

	private static AudioFormat getWavFormat(AudioFormat f) {
		int bits = f.getSampleSizeInBits();
		return new AudioFormat(bits == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED,
				f.getSampleRate(), bits, f.getChannels(), f.getFrameSize(), f.getFrameRate(), false);
	}

	public WavPCMAudioInputStreamFilter(AudioInputStream in) {
		super(AudioSystem.getAudioInputStream(getWavFormat(in.getFormat()), in), getWavFormat(in.getFormat()),
				in.getFrameLength());
	}
}
