/*
 * Maps quality names to a sample rate and channel count, and converts a readable audio file to a
 * 16-bit PCM WAV at that target by chaining Java Sound format conversions.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Java Sound helpers.
 */
public class MiscJavaAudio {

	/**
	 * The sample rate and channel count of a quality setting (AudioUtilities.VALUE_QUALITY_*), or
	 * null for settings Java Sound cannot write. A channel count of 0 keeps the source's (at most
	 * 2).
	 */
	static float[] getTarget(String quality) {
		// Each array is {sample rate, channels}.
		if (AudioUtilities.VALUE_QUALITY_BEST.equals(quality))
			return new float[] { 44100, 0 };
		if (AudioUtilities.VALUE_QUALITY_HIGH.equals(quality))
			return new float[] { 44100, 1 };
		if (AudioUtilities.VALUE_QUALITY_DEFAULT.equals(quality))
			return new float[] { 22050, 0 };
		if (AudioUtilities.VALUE_QUALITY_MED.equals(quality))
			return new float[] { 22050, 1 };
		if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality))
			return new float[] { 11025, 1 };
		return null;
	}

	/**
	 * Writes the file as a 16-bit PCM WAV file of the given quality. Returns the file itself when
	 * it already has that form, null when the quality is not one Java Sound writes or the file
	 * cannot be read, and otherwise a new temporary file.
	 */
	public static File resampleAudioFile(File file, String quality) throws IOException {
		float[] target = getTarget(quality);
		if (target == null)
			return null;
		AudioInputStream in = AudioUtilities.getAudioInputStream(file, true);
		if (in == null)
			return null;
		try {
			in = AudioInputStreamToolkit.convertToPCM(in);
			AudioFormat f = in.getFormat();
			// Example: BEST (44100, 0) gives 2 channels for a 6-channel source and 1 for a mono
			// one.
			int channels = target[1] == 0 ? Math.min(2, f.getChannels()) : (int) target[1];
			// Keeps the source's rate and channels, changing only the sample size and encoding.
			AudioFormat pcm16 = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
			AudioFormat dest = new AudioFormat(target[0], 16, channels, true, false);
			// The original file is returned only when it is already a WAV in exactly the target
			// format.
			if ("wav".equalsIgnoreCase(com.t4l.io.MiscIO.getSuffix(file)) && f.matches(dest))
				return file;
			// The conversions are chained in a fixed order: sample size first, then channel count,
			// then sample rate, each step changing one property.
			if (!f.matches(pcm16))
				in = AudioSystem.getAudioInputStream(pcm16, in);
			if (channels != f.getChannels())
				in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, channels, true, false), in);
			// Rates within half a hertz count as equal and are not converted.
			if (Math.abs(f.getSampleRate() - target[0]) > .5)
				in = AudioSystem.getAudioInputStream(dest, in);
			File out = FileManager.createTempFile(-1, null, "resampled", "wav", true);
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
			return out;
		} finally {
			// Closes the last stream in the chain, because in is reassigned to each new wrapper.
			in.close();
		}
	}
}
