/*
 * Holds static audio conversions that always fail. Each throws an IOException whose message names
 * the given file; a null file raises NullPointerException from getName instead.
 */
package com.t4l.qt;

import java.io.File;
import java.io.IOException;

/**
 * Audio conversions that need QuickTime. QuickTime is not part of this program, so they throw, saying
 * so, and callers take their other path.
 */
public class MiscQT {
	private MiscQT() {
	}

	/** Resamples an audio file to the given quality through QuickTime. */
	public static File resampleAudioFile(File file, String quality) throws IOException {
		throw new IOException("QuickTime is not available to resample " + file.getName());
	}

	/** Extracts the sound of a movie as a WAV file through QuickTime. */
	public static File extractAudioAsWAVFile(File file, String quality) throws IOException {
		throw new IOException("QuickTime is not available to extract the sound of " + file.getName());
	}
}
