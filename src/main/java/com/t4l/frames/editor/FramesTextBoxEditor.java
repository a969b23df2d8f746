/*
 * Text box editor that refuses any selection in capture mode and otherwise defers to
 * MultipanelTextBoxEditor.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.MultipanelTextBoxEditor;
import com.t4l.frames.FRWindow;

public class FramesTextBoxEditor extends MultipanelTextBoxEditor {
	public FramesTextBoxEditor(final FRWindow frame) {
		super(frame);
	}

	public boolean acceptsSelection() {
		if (appFrame.isCaptureMode())
			return false;
		return super.acceptsSelection();
	}
}
