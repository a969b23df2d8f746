/*
 * Defines a record cycle: startRecording, then stopRecording, after which getAudioEntry offers the
 * result.
 */
package com.t4l.audio;

/**
 * Records a sound: between startRecording and stopRecording, then offers it as an entry.
 */
public interface AudioRecorder {
	void startRecording() throws Exception;

	void stopRecording() throws Exception;

	/** The last recording, or null if nothing was recorded. */
	AudioEntry getAudioEntry();
}
