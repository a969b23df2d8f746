/*
 * Records in two calls: startRecording opens a capture line, writes the WAV format and starts a
 * thread that copies line data into the file. stopRecording stops the line, waits for that thread,
 * closes the line, rethrows any write error and builds the entry. Both calls are synchronized, and
 * a non-null thread field marks a recording in progress.
 */
package com.t4l.audio;

import com.bric.audio.WavFileWriter;
import com.bric.audio.WavFormatChunk;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the default Java Sound capture line into a temporary WAV file (44.1 kHz, 16-bit,
 * mono).
 */
public class JavaAudioRecorder implements AudioRecorder {
	/**
	 * 44100 Hz, 16-bit, one channel, signed, little-endian, so each frame is 2 bytes and the read
	 * buffer below holds 4410 frames, or 8820 bytes.
	 */
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);

	private final DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
	private TargetDataLine line;
	private Thread thread;
	private File file;
	private AudioEntry entry;
	private IOException error;

	/** Fails when the system has no capture line for this format. */
	public JavaAudioRecorder() throws LineUnavailableException {
		if (!AudioSystem.isLineSupported(info))
			throw new LineUnavailableException("no audio capture line for " + FORMAT);
	}

	public synchronized void startRecording() throws Exception {
		if (thread != null)
			throw new IllegalStateException("already recording");
		// Clears the previous result, so getAudioEntry gives null until this recording stops
		// successfully.
		entry = null;
		error = null;
		file = FileManager.createTempFile(-1, null, "recording", "wav", true);
		final WavFileWriter writer = new WavFileWriter(file);
		writer.writeFormat(new WavFormatChunk(1, FORMAT.getChannels(), (long) FORMAT.getSampleRate(), FORMAT.getSampleSizeInBits()));
		line = (TargetDataLine) AudioSystem.getLine(info);
		line.open(FORMAT);
		// The thread uses a local copy because stopRecording sets the field to null.
		final TargetDataLine l = line;
		thread = new Thread("Audio Recorder") {
			@Override
			public void run() {
				// a tenth of a second per read; read returns early once the line stops
				byte[] buffer = new byte[(int) (FORMAT.getFrameRate() / 10) * FORMAT.getFrameSize()];
				try {
					while (true) {
						// Activity is checked before reading, so the loop ends only after a read
						// made while the line was already stopped returns nothing; data buffered
						// at the stop is still written.
						boolean active = l.isActive();
						int n = l.read(buffer, 0, buffer.length);
						if (n > 0)
							writer.writeSample(buffer, 0, n);
						if (!active && n <= 0)
							break;
					}
				} catch (IOException e) {
					// The error is kept for stopRecording to throw; the writer is closed whatever
					// happens.
					error = e;
				} finally {
					try {
						writer.close();
					} catch (IOException e) {
						ErrorManager.println(e);
					}
				}
			}
		};
		line.start();
		thread.start();
	}

	/** Stops the line, waits for the file to be finished and makes the entry. */
	public synchronized void stopRecording() throws Exception {
		if (thread == null)
			return;
		line.stop();
		// Waiting here ensures the file is complete before the line is closed and the entry is
		// built.
		thread.join();
		line.close();
		thread = null;
		line = null;
		// On an error no entry is made, and getAudioEntry stays null.
		if (error != null)
			throw error;
		entry = new AudioEntry(0.0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	}

	public AudioEntry getAudioEntry() {
		return entry;
	}
}
