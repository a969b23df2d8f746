/*
 * An undoable toggle of a canvas's grid display and snapping. The constructor copies the current
 * guides and builds a changed copy; perform and revert install one or the other.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Switches grid settings of a canvas on or off. The property is a sum of
 * VisualCanvas.Guides.GRID_VISIBLE (1), GRID_SNAP (2) and SNAP (4: grid and guide snapping).
 */
public class ChangeGridAction extends Action {
	private static final long serialVersionUID = 1L;
	private final VisualCanvas canvas;
	private final VisualCanvas.Guides old, changed;

	public ChangeGridAction(ActionContext context, VisualCanvas canvas, int property, boolean value) throws LockedException {
		super(context);
		context.checkUnlocked(canvas);
		this.canvas = canvas;
		old = canvas.getGuides().clone();
		changed = old.clone();
		// Each bit is tested on its own, so property 5 (GRID_VISIBLE plus SNAP) shows the grid and
		// turns on both grid and guide snapping.
		if ((property & VisualCanvas.Guides.GRID_VISIBLE) != 0)
			changed.setGridVisible(value);
		if ((property & (VisualCanvas.Guides.GRID_SNAP | VisualCanvas.Guides.SNAP)) != 0)
			changed.setGridSnapOn(value);
		if ((property & VisualCanvas.Guides.SNAP) != 0)
			changed.setGuideSnapOn(value);
	}

	protected void perform(ActionContext context, TaskDescription td) {
		// A clone is handed over each time, so the stored settings are never shared with the
		// canvas and stay the same for every redo and undo.
		context.resolve(canvas).setGuides(changed.clone());
	}

	protected void revert(ActionContext context) {
		context.resolve(canvas).setGuides(old.clone());
	}

	public DocumentNode[] getChangedObjects(ActionContext context) {
		return new DocumentNode[] { context.resolve(canvas) };
	}
}
