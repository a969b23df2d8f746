/*
 * An Inspector whose mode is not stored here: getMode reads it from the window, and setMode writes
 * it to the window and then refreshes the window's controls.
 */
package com.t4l.frames;

import com.t4l.doc.swing.Inspector;

/**
 * The inspector of a Frames window. Its mode follows the window's workspace mode: the editors of
 * the selection (also in capture mode), or the sound recording sheet.
 */
public class FRInspector extends Inspector {
	private static final long serialVersionUID = 1L;

	public enum Mode {
		DEFAULT, RECORD_AUDIO
	}

	final FRWindow window;

	public FRInspector(FRWindow window) {
		super(window, true);
		this.window = window;
	}

	public Mode getMode() {
		// Only record-audio mode is tested, so capture mode or any other window mode reports
		// DEFAULT.
		return window.isRecordAudioMode() ? Mode.RECORD_AUDIO : Mode.DEFAULT;
	}

	/** RECORD_AUDIO puts the window in its recording mode, DEFAULT in its editing mode. */
	public void setMode(Mode m) {
		window.setMode(m == Mode.RECORD_AUDIO ? FRWindow.RECORD_AUDIO_MODE : FRWindow.DEFAULT_MODE);
		// The window's controls are refreshed after the mode changes, so they match the new mode.
		window.updateControls();
	}
}
