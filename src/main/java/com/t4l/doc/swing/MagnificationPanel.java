/*
 * Keeps a 0..100 zoom slider and the zoom in/out actions in step with the frame's visual canvas
 * panel, in both directions. Moving the slider sets the panel's zoom through the magToSlider
 * mapping. Zoom property changes and main-panel resizes call updateControls, which rebuilds that
 * mapping and moves the slider back to match. The adjustingSlider counter stops those programmatic
 * slider moves from being sent back to the panel as new zooms.
 */
package com.t4l.doc.swing;

import com.t4l.border.PartialLineBorder;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A toolbar with a zoom slider and zoom in/out buttons that controls the
    magnification of the frame's visual canvas panel.
    
    @see ApplicationFrame
*/
public class MagnificationPanel extends AbstractT4LToolbar {
	private static final long serialVersionUID = 1L;
	ApplicationFrame frame;
	Action[] additionalZoomActions;
	LocalizedButton zoomOutButton, zoomInButton;
	LocalizedSlider zoomSlider = new LocalizedSlider(0, 100, 0);
	LinearFunction magToSlider;
	/**
	 * Above zero only while updateControls runs; the slider listener skips setZoom then, so
	 * syncing the slider cannot change the zoom.
	 */
	private int adjustingSlider;
	
	public MagnificationPanel(ApplicationFrame frame,
			LocalizedButton zoomInButton,
			LocalizedButton zoomOutButton,
			Action[] additionalZoomActions) {
		super(true);
		this.frame = frame;
		this.zoomInButton = zoomInButton;
		this.zoomOutButton = zoomOutButton;
		this.additionalZoomActions = additionalZoomActions;
		
		zoomSlider.setToolTipText(new LocalizedString.Basic("Pixie.zoomTip"));
		installUI();
		zoomSlider.addChangeListener(new ChangeListener() {
			@SuppressWarnings("synthetic-access")
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = MagnificationPanel.this.frame.getVisualCanvasPanel();
				if (vcp == null)
					return;
				int sliderValue = zoomSlider.getValue();
				// The slider position is mapped back to a magnification with the mapping that
				// updateControls last built.
				double magnification = magToSlider.evaluateInverse(sliderValue);
				if (adjustingSlider == 0)
					vcp.setZoom(magnification);
			}
		});
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			@SuppressWarnings("synthetic-access")
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("zoom"))
						updateControls();
			}
		});
		frame.getMainPanel().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateControls();
			}
		});
		zoomSlider.setOpaque(false);
		updateControls();
	}


	/**
	 * Steps the slider by 10 and clamps it to its range, so 95 becomes 100, not 105; the slider's
	 * listener then applies the new zoom.
	 */
	public void zoomIn() {
		int sliderValue = zoomSlider.getValue();
		sliderValue+=10;
		sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
		zoomSlider.setValue(sliderValue);
	}

	public void zoomOut() {
		int sliderValue = zoomSlider.getValue();
		sliderValue-=10;
		sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
		zoomSlider.setValue(sliderValue);
	}		

	

    protected void installUI() {	    
		add(zoomOutButton, 8, 3, false);
		add(zoomSlider, 3, 3, true);
		add(zoomInButton, 3, 8, false);

        setBorder(new PartialLineBorder(new Color(0x577dae), true, false, false, false));
		Inspector.standardize(this, null);

    }

    static DecimalFormat format = new DecimalFormat("0");
    public void updateControls() {
    	VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    	// Every zoom control is enabled only while a canvas panel exists and is showing; the steps
    	// below can only disable them further.
    	zoomSlider.setEnabled(vcp != null && vcp.isShowing()); 
    	Action zoomInAction = zoomInButton.getAction(), zoomOutAction = zoomOutButton.getAction();
    	zoomInAction.setEnabled(vcp != null && vcp.isShowing()); 
    	zoomOutAction.setEnabled(vcp != null && vcp.isShowing()); 
    	for (Action action : additionalZoomActions) {
    		action.setEnabled(vcp != null && vcp.isShowing());
    	}

    	if (vcp == null)
    		return;
    	adjustingSlider++;
    	try {
	    	// The zoom-to-fit value is clamped into the panel's zoom range before it seeds the
	    	// mapping, and since this runs on every resize, a resize shifts which zoom each slider
	    	// position means.
	    	double min = vcp.getZoom("ZOOM TO FIT");
	    	double[] range = vcp.getZoomRange();
	    	min = Math.max(range[0], min);
	    	min = Math.min(range[1], min);
	    	magToSlider = new LinearFunction(min, 0.0, 10.0, 100.0);
	    	double zoom = vcp.getZoom();
	    	// With an infinite slope no slider position can be derived, so the controls are
	    	// disabled and the slider is parked at its minimum.
	    	if (Double.isInfinite(magToSlider.slope)) {
	    		zoomInButton.setEnabled(false);
		    	zoomSlider.setEnabled(false);
		    	zoomOutButton.setEnabled(false);
		    	zoomSlider.setValue(zoomSlider.getMinimum());
	    	} else {
			    // Adding 0.5 before the int cast rounds to the nearest step, e.g. 42.6 becomes 43,
			    // and the result is clamped to the slider range.
			    int sliderValue = (int) (magToSlider.evaluate(zoom) + 0.5);
			    sliderValue = Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
		    	zoomSlider.setValue(sliderValue);
		        // Zoom in stays enabled only if it was enabled above and the slider isn't already
		        // at its maximum; zoom out likewise at the minimum.
		        zoomInAction.setEnabled(zoomInAction.isEnabled() && sliderValue != zoomSlider.getMaximum()); 
		        zoomOutAction.setEnabled(zoomOutAction.isEnabled() && sliderValue != zoomSlider.getMinimum()); 
	    	}
	    	
		    // The tip shows the zoom as a whole percent, so a zoom of 0.5 reads 50.
		    String text = Strings.Get("Pixie.zoomPercentTip", format.format(zoom * 100));
		    zoomSlider.putClientProperty("TouchableSliderUI.displayedText", text);
    	} finally {
    		adjustingSlider--;
    	}
    }

}
