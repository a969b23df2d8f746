package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicObjectAnimationSequenceEditor;
import com.t4l.frames.FRWindow;

import java.util.Hashtable;

/**
 * Editor for an object's animation sequence with timing fixed to relative mode and a duration of
 * 1, so the timing controls are hidden and action triggers are turned off.
 */
public 	class FRObjectAnimationSequenceEditor extends BasicObjectAnimationSequenceEditor
	{	

		public FRObjectAnimationSequenceEditor(ApplicationFrame appFrame)
		{
			super(appFrame);
		}			
	
		public Hashtable<String,Object> getDefaultValues()
		{
			// make default values relative
			Hashtable<String,Object> values = super.getDefaultValues();
			values.put("relativeTime", Boolean.TRUE);
			values.put("duration", new Float(1.0f));
			return values;
		}			
	
		protected boolean allowsActionTriggers()
		{
			return false;
		}					
	
		public void setValues(Hashtable<String,Object> values, boolean replace, Object eventKey)
		{
			// make default values relative
			values.put("relativeTime", Boolean.TRUE);
			// The caller's table is changed in place, so relative timing and a duration of 1
			// override whatever was passed in, before the superclass applies it.
			values.put("duration", new Float(1.0f));
			super.setValues(values, replace, eventKey);
		}			
		
		public void updateComponents()
		{
			// The superclass runs first so the hiding below wins over any visibility it sets.
			super.updateComponents();
			
			// hide the timing controls
			detailedPanel.durationPanel.setVisible(false);
			detailedPanel.durationLabel.setVisible(false);
			detailedPanel.delayPanel.setVisible(false);
			detailedPanel.delayLabel.setVisible(false);
			detailedPanel.timingComboBox.setVisible(false);
			detailedPanel.timingLabel.setVisible(false);
		}	
		
		protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax)
		{
			// the preview slider varies across the duration of the animation
			// need to convert to a value between 0 and the total duration of the canvas
			FRWindow frWindow = (FRWindow)appFrame;
			float canvasDuration = frWindow.getVisualCanvasPanel().getCanvas().getDuration();
			float sliderFraction = sliderValue / sliderMax;	
			// Example: slider 50 of 100 gives 0.5; with getDuration() 1.0 that is 0.5, and on a
			// 4-second canvas the time is 2.0.
			float animationFraction = (float) (sliderFraction * getDuration());
			return animationFraction * canvasDuration;
		}								
	}
