package com.t4l.swing;

import com.t4l.util.WatchableVector;

/** Shows the progress of a window's running tasks, watching the list it is given. */
public interface FeedbackManager {
	/** The tasks to show; the manager follows later changes to this list. */
	void setTaskDescriptions(WatchableVector<TaskDescription> taskDescriptions);
}
