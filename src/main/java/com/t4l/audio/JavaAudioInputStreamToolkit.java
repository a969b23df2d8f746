/*
 * Opens supported files through AudioSystem for AudioInputStreamToolkit; the suffix check comes
 * first, so files of other types are never probed.
 */
package com.t4l.audio;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The Java Sound toolkit: reads WAV, AIFF, AU and (through the MP3 service provider) MP3 files as
 * streams and plays them on a Java Sound line.
 */
public class JavaAudioInputStreamToolkit extends AudioInputStreamToolkit {

	public JavaAudioInputStreamToolkit() {
		super(new String[] { "wav", "aif", "aiff", "aifc", "au", "snd", "mp3" });
	}

	/**
	 * Returns null when Java Sound cannot read the file. Java Sound opens files itself, so
	 * <code>allowStreaming</code> makes no difference here.
	 */
	@Override
	public AudioInputStream getAudioInputStream(File file, boolean allowStreaming) {
		if (!isSupported(file))
			return null;
		try {
			return AudioSystem.getAudioInputStream(file);
		} catch (Exception e) {
			// Failures return null; the stack trace is printed only when AudioUtilities.output is
			// set.
			if (AudioUtilities.output)
				e.printStackTrace();
			return null;
		}
	}
}
