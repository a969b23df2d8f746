/*
 * Specializes the modal feedback dialog for an ApplicationFrame. Its one addition,
 * showSaveTaskInDialog, marks a still-running save task as not hideable, so that task stays listed
 * in the dialog.
 */
package com.t4l.doc.swing;

import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;

/** The feedback dialog of an ApplicationFrame: its running tasks, in a dialog blocking the frame. */
public class ApplicationFrameDialogFeedbackManager extends ModalDialogFeedbackManager {
	private static final long serialVersionUID = 1L;

	public ApplicationFrameDialogFeedbackManager(ApplicationFrame frame) {
		super(frame);
	}

	/**
	 * Makes sure a save task shows in the dialog at once, without the usual display delay for
	 * short tasks.
	 */
	public void showSaveTaskInDialog(TaskDescription task) {
		// A finished or cancelled task is left unchanged, so only live tasks lose the hideable
		// flag.
		if (task.isFinished() || task.isCancelled())
			return;
		task.setHideable(false);
	}
}
