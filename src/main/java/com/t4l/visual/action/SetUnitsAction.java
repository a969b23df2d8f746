/*
 * Switches a set of canvases to one measuring unit as an undoable step. Each canvas's previous
 * unit is remembered at construction, so revert gives every canvas its own unit back even if they
 * differed.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/** Changes the units canvases are measured in. */
public class SetUnitsAction extends Action {
	private static final long serialVersionUID = 1L;
	private final VisualCanvas[] canvases;
	private final UnitConversion.Unit units;
	private final UnitConversion.Unit[] old;

	public SetUnitsAction(ActionContext context, VisualCanvas[] canvases, UnitConversion.Unit units) throws LockedException {
		super(context);
		context.checkUnlocked(canvases);
		// Cloned so the canvas order stays matched with the old array, whatever the caller later
		// does with its array.
		this.canvases = canvases.clone();
		this.units = units;
		old = new UnitConversion.Unit[canvases.length];
		for (int a = 0; a < canvases.length; a++)
			old[a] = canvases[a].getUnits();
	}

	protected void perform(ActionContext context, TaskDescription td) {
		for (VisualCanvas c : canvases)
			context.resolve(c).setUnits(units);
	}

	protected void revert(ActionContext context) {
		for (int a = 0; a < canvases.length; a++)
			context.resolve(canvases[a]).setUnits(old[a]);
	}

	public DocumentNode[] getChangedObjects(ActionContext context) {
		return resolveAll(context, canvases);
	}
}
