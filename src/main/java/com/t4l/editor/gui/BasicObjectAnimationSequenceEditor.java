/*
 * Edits the ObjectAnimationSequence of every selected member that supports one. Control events are
 * turned into a table of settings by readControls, or into the defaults when the check box is
 * ticked. setValues gives each member a changed clone of its sequence inside a ChangeValuesAction,
 * repaints, then reloads the controls. updateComponents copies the first member's settings into
 * the controls with the adjusting counter raised, so the listeners ignore the events this causes.
 * Preview paints that same first member at the time the preview slider stands for.
 */
package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeValuesAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The animation of the selected objects (an effect such as a fade or a fly-in, its timing and
 * trigger), with a slider previewing the lead object at any point of it.
 */
public class BasicObjectAnimationSequenceEditor extends Editor {
	protected LocalizedCheckBox enabledBox = new LocalizedCheckBox("ObjectAnimationEditor.Animate");
	protected LocalizedLabel effectLabel = new LocalizedLabel("ObjectAnimationEditor.Effect");
	protected LocalizedComboBox effectComboBox = new LocalizedComboBox();
	protected DetailedPanel detailedPanel = new DetailedPanel();
	protected LocalizedLabel previewLabel = new LocalizedLabel("ObjectAnimationEditor.Preview");
	/**
	 * Its value over its maximum is a share of delay plus duration; starting at 100 shows the end
	 * of the animation.
	 */
	protected JSlider previewSlider = new JSlider(0, 100, 100);
	protected Preview preview = new Preview();
	/**
	 * Raised while updateComponents sets the controls, so their listeners do not write those
	 * values straight back.
	 */
	private int adjusting = 0;

	/** The timing controls: seconds or fractions of the frame, duration, delay and trigger. */
	public class DetailedPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		public LocalizedLabel timingLabel = new LocalizedLabel("ObjectAnimationEditor.Timing");
		public LocalizedComboBox timingComboBox = new LocalizedComboBox();
		public LocalizedLabel durationLabel = new LocalizedLabel("ObjectAnimationEditor.Duration");
		/**
		 * Holds seconds or a frame fraction, depending on the timing choice; the range is 0 to 60
		 * in steps of 0.1, starting at 1. The delay spinner below has the same range and starts at
		 * 0.
		 */
		public LocalizedSpinner durationSpinner = new LocalizedSpinner(new SpinnerNumberModel(1.0, 0.0, 60.0, 0.1), "ObjectAnimationEditor.DurationTip");
		public JPanel durationPanel = createPanel(durationSpinner);
		public LocalizedLabel delayLabel = new LocalizedLabel("ObjectAnimationEditor.Delay");
		public LocalizedSpinner delaySpinner = new LocalizedSpinner(new SpinnerNumberModel(0.0, 0.0, 60.0, 0.1), "ObjectAnimationEditor.DelayTip");
		public JPanel delayPanel = createPanel(delaySpinner);
		public LocalizedLabel triggerLabel = new LocalizedLabel("ObjectAnimationEditor.Trigger");
		public LocalizedComboBox triggerComboBox = new LocalizedComboBox();

		DetailedPanel() {
			super(new GridBagLayout());
			setOpaque(false);
			// Index 1 here means relative time, as both readControls and updateComponents assume.
			timingComboBox.addItem(new LocalizedString.Basic("ObjectAnimationEditor.Seconds"));
			timingComboBox.addItem(new LocalizedString.Basic("ObjectAnimationEditor.FrameFraction"));
			// The chosen index is stored as the trigger value and read back as the index, so this
			// item order must follow the numbering of the stored trigger values.
			triggerComboBox.addItem(new LocalizedString.Basic("ObjectAnimationEditor.TriggerFrame"));
			triggerComboBox.addItem(new LocalizedString.Basic("ObjectAnimationEditor.TriggerClick"));
			triggerComboBox.addItem(new LocalizedString.Basic("ObjectAnimationEditor.TriggerLoop"));
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.setBorderInsets(0, 0, 0, 0);
			layout.addRow(timingLabel, timingComboBox, false);
			layout.addRow(durationLabel, durationPanel, false);
			layout.addRow(delayLabel, delayPanel, false);
			layout.addRow(triggerLabel, triggerComboBox, false);
		}
	}

	public BasicObjectAnimationSequenceEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// Items follow the order of EFFECTS, so a combo index is an EFFECTS index.
		for (String e : ObjectAnimationSequence.EFFECTS)
			effectComboBox.addItem(new LocalizedString.Basic("ObjectAnimation." + e));
		// Hidden rather than removed; readControls then stores TRIGGER_FRAME whatever the combo
		// box holds.
		detailedPanel.triggerLabel.setVisible(allowsActionTriggers());
		detailedPanel.triggerComboBox.setVisible(allowsActionTriggers());
		preview.setPreferredSize(new Dimension(120, 90));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// Ticking the box replaces every setting with the defaults, switched on. Any other
				// event, including unticking, applies the controls' values without replacing.
				if (e.getSource() == enabledBox && enabledBox.isSelected())
					setValues(getDefaultValues(), true, e.getSource());
				else
					setValues(readControls(), false, e.getSource());
			}
		};
		enabledBox.addActionListener(l);
		effectComboBox.addActionListener(l);
		detailedPanel.timingComboBox.addActionListener(l);
		detailedPanel.triggerComboBox.addActionListener(l);
		// A spinner fires on each step, and each step applies the values again.
		ChangeListener c = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting == 0)
					setValues(readControls(), false, e.getSource());
			}
		};
		detailedPanel.durationSpinner.addChangeListener(c);
		detailedPanel.delaySpinner.addChangeListener(c);
		// The preview slider changes nothing in the document; it only repaints the preview.
		previewSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				preview.repaint();
			}
		});
	}

	/** The settings given to an object when its animation is switched on. */
	public Hashtable<String, Object> getDefaultValues() {
		// Starts from the sequence defaults and forces the enabled key on, since these values are
		// used when the box is ticked.
		Hashtable<String, Object> v = ObjectAnimationSequence.getDefaultValues();
		v.put(ObjectAnimationSequence.KEY_ENABLED, Boolean.TRUE);
		return v;
	}

	/** Whether triggers other than the frame starting (a click, a loop) are offered. */
	protected boolean allowsActionTriggers() {
		return true;
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Canvases are excluded even though they pass the member check.
		return obj instanceof VisualMember && !(obj instanceof VisualCanvas) && ((VisualMember) obj).isObjectAnimationSupported();
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { enabledBox }, { effectLabel, effectComboBox }, { detailedPanel },
				{ previewLabel, previewSlider }, { preview } };
	}

	protected List<VisualMember> getMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection())
			if (acceptsObject(n))
				list.add((VisualMember) n);
		return list;
	}

	/** The settings the controls show. */
	protected Hashtable<String, Object> readControls() {
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		v.put(ObjectAnimationSequence.KEY_ENABLED, Boolean.valueOf(enabledBox.isSelected()));
		// With no effect selected (index -1), the first effect is used.
		int e = Math.max(0, effectComboBox.getSelectedIndex());
		v.put(ObjectAnimationSequence.KEY_EFFECT, ObjectAnimationSequence.EFFECTS[e]);
		v.put(ObjectAnimationSequence.KEY_RELATIVE_TIME, Boolean.valueOf(detailedPanel.timingComboBox.getSelectedIndex() == 1));
		v.put(ObjectAnimationSequence.KEY_DURATION, Float.valueOf(((Number) detailedPanel.durationSpinner.getValue()).floatValue()));
		v.put(ObjectAnimationSequence.KEY_DELAY, Float.valueOf(((Number) detailedPanel.delaySpinner.getValue()).floatValue()));
		// Without action triggers the stored trigger is always the frame trigger; with them, a
		// missing choice counts as index 0.
		v.put(ObjectAnimationSequence.KEY_TRIGGER, Integer.valueOf(allowsActionTriggers() ? Math.max(0, detailedPanel.triggerComboBox.getSelectedIndex()) : ObjectAnimationSequence.TRIGGER_FRAME));
		return v;
	}

	/**
	 * Gives the settings to every selected object's animation.
	 * @param replace whether settings not given return to their defaults.
	 * @param eventKey the control (or gesture) the change came from.
	 */
	public void setValues(final Hashtable<String, Object> values, final boolean replace, Object eventKey) {
		final List<VisualMember> members = getMembers();
		// Members are changed inside the lambda handed to ChangeValuesAction.change. Each gets a
		// changed clone in place of the sequence it held.
		ChangeValuesAction.change(appFrame.getActionManager(), members.toArray(new DocumentNode[members.size()]), getSelection(), () -> {
			for (VisualMember m : members) {
				ObjectAnimationSequence s = m.getObjectAnimationSequence().clone();
				s.setValues(values, replace);
				m.setObjectAnimationSequence(s);
			}
		});
		if (getVisualCanvasPanel() != null)
			getVisualCanvasPanel().repaint();
		// Reloads the controls from the result, for example to show the defaults after the box is
		// ticked.
		updateComponents();
	}

	public void updateComponents() {
		List<VisualMember> members = getMembers();
		// With nothing editable selected, the controls keep whatever they last showed.
		if (members.isEmpty())
			return;
		adjusting++;
		try {
			// Only the first member is shown; other selected members may hold different settings.
			Hashtable<String, Object> v = members.get(0).getObjectAnimationSequence().getValues();
			boolean on = Boolean.TRUE.equals(v.get(ObjectAnimationSequence.KEY_ENABLED));
			enabledBox.setSelected(on);
			// An effect not found in EFFECTS leaves the combo box selection as it was.
			for (int i = 0; i < ObjectAnimationSequence.EFFECTS.length; i++)
				if (ObjectAnimationSequence.EFFECTS[i].equals(v.get(ObjectAnimationSequence.KEY_EFFECT)))
					effectComboBox.setSelectedIndex(i);
			detailedPanel.timingComboBox.setSelectedIndex(Boolean.TRUE.equals(v.get(ObjectAnimationSequence.KEY_RELATIVE_TIME)) ? 1 : 0);
			// The spinner models are double based, so stored numbers are converted to Double.
			detailedPanel.durationSpinner.setValue(Double.valueOf(((Number) v.get(ObjectAnimationSequence.KEY_DURATION)).doubleValue()));
			detailedPanel.delaySpinner.setValue(Double.valueOf(((Number) v.get(ObjectAnimationSequence.KEY_DELAY)).doubleValue()));
			// A stored trigger outside the three items makes JComboBox throw
			// IllegalArgumentException; the finally still lowers adjusting.
			detailedPanel.triggerComboBox.setSelectedIndex(((Number) v.get(ObjectAnimationSequence.KEY_TRIGGER)).intValue());
			// enabledBox itself stays enabled so the animation can always be switched back on;
			// these controls follow it.
			for (JComponent c : new JComponent[] { effectComboBox, detailedPanel.timingComboBox, detailedPanel.durationSpinner,
					detailedPanel.delaySpinner, detailedPanel.triggerComboBox, previewSlider })
				c.setEnabled(on);
			preview.repaint();
		} finally {
			adjusting--;
		}
	}

	/** The duration the controls show (seconds, or a fraction of the frame). */
	public double getDuration() {
		return ((Number) detailedPanel.durationSpinner.getValue()).doubleValue();
	}

	/** The time (in the units of the timing) the preview slider stands for: over the delay and duration. */
	protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax) {
		double delay = ((Number) detailedPanel.delaySpinner.getValue()).doubleValue();
		// For example, slider 50 of 100 with delay 1 and duration 2 gives 0.5 * 3 = 1.5, which is
		// halfway into the duration once the delay has passed.
		return (float) (sliderValue / sliderMax * (delay + getDuration()));
	}

	/** Paints the lead object as it is at the preview slider's time. */
	protected class Preview extends JComponent {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g0) {
			// Draws on a copy of the Graphics, so the clip, scale and hints do not reach the
			// caller; the copy is disposed at the end.
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(Color.white);
			// The white background is painted even when no member is selected.
			g.fillRect(0, 0, getWidth(), getHeight());
			List<VisualMember> members = getMembers();
			if (!members.isEmpty()) {
				VisualMember m = members.get(0);
				ObjectAnimationSequence s = m.getObjectAnimationSequence();
				VisualCanvas c = m.getCanvas();
				// Without a canvas the frame length is taken as 1.
				float frame = c == null ? 1 : c.getDuration();
				float time = handleAnimationPreviewSliderChange(previewSlider.getValue(), previewSlider.getMaximum());
				// The sequence turns the slider time, given the frame's length, into the fraction
				// it paints at.
				float fraction = s.convertToFraction(time, false, frame);
				// With a canvas, the whole frame is shown so the object appears at its place in
				// it; otherwise only its own bounds are shown.
				Rectangle2D area = c == null ? m.getBounds() : new Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight());
				// A uniform scale to fit: a 640 by 480 canvas in 120 by 90 gives k = 0.1875 on
				// both axes.
				double k = Math.min(getWidth() / area.getWidth(), getHeight() / area.getHeight());
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.clipRect(0, 0, getWidth(), getHeight());
				g.scale(k, k);
				// Scaling comes before translating, so the area's top-left corner lands at the
				// component's top left.
				g.translate(-area.getX(), -area.getY());
				// A disabled animation paints the member normally at the default tick.
				if (s.isEnabled())
					s.paint(g, m, fraction);
				else
					m.paint(VisualCanvas.DEFAULT_TICK, g, false, true, false);
			}
			g.dispose();
		}
	}
}
