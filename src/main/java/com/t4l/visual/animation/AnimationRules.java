/*
 * Turns requests on an animation into Plans that are checked before anything changes. A removal
 * plan widens the selection with transitions left without a frame on both sides, and refuses to
 * empty the animation. A distribution plan retimes frames to fill a sound. Each plan's step builds
 * its action only when the plan is executed, so nothing is modified while planning. One shared
 * instance is handed out by get.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules that keep an animation well formed when frames are removed or retimed: at least one
 * frame stays, and a transition only stands between two frames.
 */
public class AnimationRules {
	/** A change the rules refuse. */
	public static class PlanException extends Exception {
		private static final long serialVersionUID = 1L;

		public PlanException(String message) {
			super(message);
		}
	}

	private static final AnimationRules rules = new AnimationRules();

	public static AnimationRules get() {
		return rules;
	}

	/**
	 * Removes the selection, together with the transitions that would no longer stand between two
	 * frames. Refuses to remove every frame of the animation; the animation's own frame group is
	 * never removed.
	 */
	public Plan createRemovePlan(DocumentNode[] selection) throws PlanException {
		final Set<DocumentNode> remove = new LinkedHashSet<DocumentNode>();
		// root ends as the animation's frame group: the group itself if it is selected, else the
		// one found from the first other selected node. A selected group is only noted, never
		// added to the removal set.
		VisualCanvasGroup root = null;
		for (DocumentNode n : selection) {
			if (n instanceof VisualCanvasGroup && n.getParent() instanceof VisualTreeAnimation) {
				root = (VisualCanvasGroup) n;
				continue;
			}
			remove.add(n);
			if (root == null) root = findRoot(n);
		}
		if (root != null) {
			List<DocumentNode> frames = new ArrayList<DocumentNode>();
			for (VisualCanvas c : root.getAllCanvases())
				if (!remove.contains(c) && !isRemovedWithin(c, remove)) frames.add(c);
			boolean anyFrame = false;
			for (DocumentNode c : frames)
				if (!(c instanceof TransitionCanvas)) anyFrame = true;
			if (!anyFrame) throw new PlanException("An animation needs at least one frame.");
			// Each transition needs a plain frame right before and right after it among what
			// remains. One that lacks either is removed, and the index steps back so the next item
			// is checked against the shortened list. Example: remaining [F, T, T, F] drops the
			// first T, whose next item is a transition, and keeps the second, which then sits
			// between two frames.
			for (int i = 0; i < frames.size(); i++) {
				if (!(frames.get(i) instanceof TransitionCanvas)) continue;
				boolean before = i > 0 && !(frames.get(i - 1) instanceof TransitionCanvas);
				boolean after = i < frames.size() - 1 && !(frames.get(i + 1) instanceof TransitionCanvas);
				if (!before || !after) {
					remove.add(frames.get(i));
					frames.remove(i--);
				}
			}
		}
		Plan plan = new Plan();
		// An empty removal set yields an empty plan, which execute skips.
		if (remove.isEmpty()) return plan;
		// The nodes are fixed now, so the step removes exactly what was checked.
		final DocumentNode[] nodes = remove.toArray(new DocumentNode[remove.size()]);
		plan.add(new Plan.Step() {
			public Action createAction(Action.ActionContext context) {
				return new RemoveAction(context, nodes);
			}
		});
		return plan;
	}

	private static boolean isRemovedWithin(DocumentNode n, Set<DocumentNode> remove) {
		for (DocumentNode p = n.getParent(); p != null; p = p.getParent())
			if (remove.contains(p)) return true;
		return false;
	}

	private static VisualCanvasGroup findRoot(DocumentNode n) {
		DocumentNode r = n.getRoot();
		if (r instanceof VisualTreeAnimation) return ((VisualTreeAnimation) r).getVisualCanvasGroup();
		return r instanceof VisualCanvasGroup ? (VisualCanvasGroup) r : null;
	}

	/**
	 * Spreads the frames evenly over the sound: each lasts the sound's duration divided by their
	 * number, and the sound is moved to start with the first frame.
	 */
	public Plan createDistributeCanvasesPlan(AudioEntry audio, VisualCanvas[] frames) throws PlanException {
		if (audio == null || frames == null || frames.length == 0) throw new PlanException("A sound and at least one frame are needed.");
		double duration = audio.getDuration();
		if (!(duration > 0)) throw new PlanException("The sound has no length.");
		VisualCanvasGroup group = findRoot(frames[0]);
		// The sound is moved to where the first given frame starts in its group; with no group it
		// keeps its own start.
		final double start = group == null ? audio.getStartTime() : group.getStartTimeOfCanvas(frames[0]);
		// Example: a 6-second sound and 4 frames give 1.5 seconds each.
		final float each = (float) (duration / frames.length);
		final VisualCanvas[] canvases = frames.clone();
		final AudioEntry sound = audio;
		Plan plan = new Plan();
		plan.add(new Plan.Step() {
			public Action createAction(Action.ActionContext context) {
				float[] durations = new float[canvases.length];
				Arrays.fill(durations, each);
				return new TimingAction(context, canvases, durations, sound, start);
			}
		});
		return plan;
	}

	/** Sets the durations of frames and the start time of a sound. */
	static class TimingAction extends Action {
		private static final long serialVersionUID = 1L;
		final VisualCanvas[] canvases;
		final float[] durations, oldDurations;
		final AudioEntry audio;
		final double start;
		double oldStart;

		TimingAction(ActionContext context, VisualCanvas[] canvases, float[] durations, AudioEntry audio, double start) {
			super(context);
			context.checkUnlocked(canvases);
			context.checkUnlocked(audio);
			this.canvases = canvases;
			this.durations = durations;
			this.oldDurations = new float[canvases.length];
			this.audio = audio;
			this.start = start;
		}

		protected void perform(ActionContext context, TaskDescription td) {
			for (int i = 0; i < canvases.length; i++) {
				VisualCanvas c = context.resolve(canvases[i]);
				// Old durations and the sound's old start are read in perform, not in the
				// constructor, so revert restores what was there just before that run. Revert
				// relies on perform having run first.
				oldDurations[i] = c.getDuration();
				c.setDuration(durations[i]);
			}
			AudioEntry a = context.resolve(audio);
			oldStart = a.getStartTime();
			a.setStartTime(start);
		}

		protected void revert(ActionContext context) {
			for (int i = 0; i < canvases.length; i++)
				context.resolve(canvases[i]).setDuration(oldDurations[i]);
			context.resolve(audio).setStartTime(oldStart);
		}

		public DocumentNode[] getChangedObjects(ActionContext context) {
			DocumentNode[] r = new DocumentNode[canvases.length + 1];
			for (int i = 0; i < canvases.length; i++)
				r[i] = context.resolve(canvases[i]);
			r[canvases.length] = context.resolve(audio);
			return r;
		}
	}
}
