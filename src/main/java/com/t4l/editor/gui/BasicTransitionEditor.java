/*
 * Builds a Swing panel for picking a transition from a wrapping icon list, switching it on or off,
 * and setting its option, duration and background fill; subclasses supply the model values and
 * write the choice back through applyTransition. The constructor lays out the controls, wires the
 * listeners, then fills the list on the event thread. loadSettings copies the model into the
 * controls, while user edits flow through the listeners into updateOptions and applyTransition.
 * The shared adjusting counter is raised around every programmatic change so listeners do not
 * apply half-loaded state.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.TooltippedJList;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class BasicTransitionEditor extends Editor {

    public LocalizedComboBox options = new LocalizedComboBox();

	protected LocalizedLabel transitionsLabel = new LocalizedLabel("TransitionsLabel");

	protected JList transitions = new TooltippedJList();
    
	protected JScrollPane transitionScrollPane;

	protected LocalizedRadioButton onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");

	protected LocalizedRadioButton offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");

	protected LocalizedLabel optionsLabel = new LocalizedLabel("TransitionsOptionsLabel");

	protected LocalizedLabel previewLabel = new LocalizedLabel("TransitionsPreviewLabel");

	public LocalizedCheckBox backgroundButton = new LocalizedCheckBox("TransitionsBackgroundButton");

	public ColorWell background = new ColorWell(Color.black);

    public LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
    
    /**
     * The duration defaults to 2.0 seconds and steps by 0.5 between 0.5 and 20.
     */
    public LocalizedSpinner duration = new LocalizedSpinner(new SpinnerNumberModel(2.0, 0.5, 20.0, 0.5), "textPageTransitionDurationTip");
    
    public LocalizedLabel secondsLabel = new LocalizedLabel("SlideShowDurationEditor.Seconds");    

    ResourceLabelListCellRenderer resourceLabelListCellRenderer;
    
	protected Insets normalInsets = new Insets(3, 3, 3, 3);

	protected Insets indentInsets = new Insets(3, 10, 3, 3);

	/**
	 * This is a counter rather than a flag so that suppression nests: loadSettings raises it to 1,
	 * updateOptions raises it to 2, and after updateOptions returns it is still 1, so listeners
	 * stay quiet until loadSettings finishes.
	 */
	protected int adjusting = 0;

	/**
	 * This is the index restored whenever the list loses its selection; it starts at the first
	 * entry.
	 */
	int lastSelectedIndex = 0;

	public BasicTransitionEditor(ApplicationFrame appFrame) {
 		super(appFrame);
        initGUI();
        // Listeners are installed before the list is filled, but the loader raises adjusting, so
        // filling the list does not trigger applyTransition.
        installListeners();
		loadTransitions();
	}

	private void initGUI() {
	    ButtonGroup group = new ButtonGroup();
	    group.add(onButton);
	    group.add(offButton);
	  
	    resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(LibraryViewPreference.Mode.icon, 2, transitions);
	    resourceLabelListCellRenderer.setPaintDecorations(false);
	    transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    transitions.setBackground(Color.white);
	    transitions.setOpaque(true);
	    transitions.setCellRenderer(resourceLabelListCellRenderer);
	    // A visible row count of -1 with HORIZONTAL_WRAP lets the icons wrap to fill the
	    // viewport's width instead of forming one column.
	    transitions.setVisibleRowCount(-1);
	    transitions.setValueIsAdjusting(true);
	    transitions.setLayoutOrientation(JList.HORIZONTAL_WRAP);
	  
	    int scrollPaneHeight = 248;
	    // On screens shorter than 890 pixels the list gets 122 pixels of height instead of 248;
	    // for example, an 800-pixel-high screen gets 122.
	    if (java.awt.Toolkit.getDefaultToolkit().getScreenSize().height < 890) {
	    	scrollPaneHeight = 122;
	    }
	    transitionScrollPane = new JScrollPane(transitions);
	    transitionScrollPane.validate();
	    transitionScrollPane.setMinimumSize(new Dimension(260, scrollPaneHeight));
	    transitionScrollPane.setPreferredSize(new Dimension(260, scrollPaneHeight));
	    transitionScrollPane.validate();
	    
	    optionsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
	    
	    // The initial fill colour comes from the roaming frame preference, falling back to the
	    // frame default.
	    background.setColor(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT));
	    backgroundButton.setSelected(true);
	}

	private void installListeners() {
        transitions.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged (ListSelectionEvent e) {
            	int i = transitions.getSelectedIndex();
            	// Reselecting fires this listener again with a valid index, which then records it;
            	// this also happens while adjusting is raised, so clearSelection in loadSettings
            	// is undone at once.
            	if (i < 0) {
            		// never leave the list without a selection
            		transitions.setSelectedIndex(lastSelectedIndex);
            		transitions.ensureIndexIsVisible(lastSelectedIndex);
            		return;
            	}
            	// The index is recorded before the adjusting check, so programmatic selections are
            	// remembered too.
            	lastSelectedIndex = i;
                if (adjusting > 0) {
                	return;
                }
            	// Clicking a transition turns it on before updateOptions runs, because
            	// getUITransition returns null while the on button is unselected.
            	onButton.setSelected(true);
                updateOptions();
                applyTransition();
              }
          });
	    
	    // A single listener serves both buttons, the option menu, the colour well and the
	    // checkbox, so each control follows the same on/off rule.
	    ActionListener actionListener = new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	            handleActionOrChangeEvent(e);
	        }
	    };
	    onButton.addActionListener(actionListener);
	    offButton.addActionListener(actionListener);
	    options.addActionListener(actionListener);
	    background.addActionListener(actionListener);
	    backgroundButton.addActionListener(actionListener);
	    
	    duration.addChangeListener(new ChangeListener() {
	      public void stateChanged(ChangeEvent e) {
	        handleActionOrChangeEvent(e);
	      }
	    });
	    
	}
	
	/**
	 * Any control except offButton switches the transition on and applies it, so editing an option
	 * or the duration enables a transition. offButton applies no transition.
	 */
	private void handleActionOrChangeEvent(EventObject e) {
	    if (adjusting > 0)
	        return;
	    if (e.getSource() != offButton) {
	        onButton.setSelected(true);
	        offButton.setSelected(false);
	        if (transitions.getSelectedIndex() == -1) {
	            transitions.setSelectedIndex(lastSelectedIndex);
	        }
	        applyTransition();
	    }
	    else {
	        applyTransition();
	    }
	}

	public void updateOptions() {
		adjusting++;
		// The current option is saved before the menu is cleared so that it can be selected again
		// if the new transition offers an equal option.
		TransitionOption option = (TransitionOption) options.getSelectedItem();
        // Clearing and refilling the menu fires action events, which the raised adjusting counter
        // keeps from calling applyTransition.
        options.removeAllItems();
        Transition transition = getUITransition();
        onButton.setSelected(transition != null);
        offButton.setSelected(transition == null);
        // The spinner shows the model's duration, not the UI's, and its change event is suppressed
        // the same way.
        duration.setValue(new Double(getModelTransitionDuration()));
        /**
         * If there is no transition or it has no options, disable the options menu.
         */

        TransitionOption[] transitionOptions = null;
        if (transition != null) {
            transitionOptions = transition.getOptions();
        }
        if (transitionOptions == null || transitionOptions.length == 0) {
            options.setEnabled(false);
            // The placeholder keeps the disabled menu from being empty.
            options.addItem(DefaultTransitions.NoOption);
        }
        else {
            options.setEnabled(true);
            for (int j = 0; j < transitionOptions.length; j++) {
            	options.addItem(transitionOptions[j]);
            	if (transitionOptions[j].equals(option)) {
            		if (options.getItemCount() > j) {
            			options.setSelectedIndex(j);
            		}
            	}
            }
        }

        Dimension preferredSize = options.getPreferredSize();
        // Only the width is forced to 20; the preferred height is kept, and the maximum size stops
        // the menu from growing wider.
        preferredSize.width = 20;
        options.setMaximumSize(preferredSize);
        options.setPreferredSize(preferredSize);

        // The option is read after the menu is rebuilt, and it is null when the menu is disabled.
        // The background controls are enabled only when the chosen transition and option are not
        // opaque.
        boolean backgroundEnabled = !TransitionManager.isOpaque(getUITransition(), getUITransitionOption());
        background.setEnabled(backgroundEnabled);
        backgroundButton.setEnabled(backgroundEnabled);
		adjusting--;
	}
	
	public void loadSettings() {
        // The model is read before adjusting is raised; these accessors return null in this class
        // unless a subclass overrides them.
        TransitionCanvas transitionCanvas = this.getModelTransitionCanvas();
        Transition transition = this.getModelTransition();
        TransitionOption option = getModelTransitionOption();
        
		adjusting++;
		if (transition != null) {
		    onButton.setSelected(true);
            // The list holds ResourceLabels that wrap library objects, so the model transition is
            // matched against each wrapped transition. The matching entry is selected, scrolled
            // into view and given the model's canvas.
            for (int i = 0; i < transitions.getModel().getSize(); i++) {
                TransitionLibraryObject.TransitionObject tlo = (TransitionLibraryObject.TransitionObject) ((ResourceLabel) transitions.getModel().getElementAt(i)).getObject();
                Object transOfObject = tlo.getObject();
                if (transOfObject.equals(transition)) {
                    transitions.setSelectedIndex(i);
                    transitions.ensureIndexIsVisible(i);
                    tlo.setTransitionCanvas(transitionCanvas);
                    break;
                }            
            }
            transitions.setSelectedValue(transition, true);
        }
		else {
		    // the list keeps a selection, so the off button tells updateOptions there is none
		    offButton.setSelected(true);
		    transitions.clearSelection();
		}
		// updateOptions rebuilds the menu for the newly selected transition; the model's option is
		// then set afterwards, so it wins over whatever updateOptions selected.
		updateOptions();
		
		if (option != null) {
		    options.setSelectedItem(option);
		}

		// Without a canvas, the background controls keep their current values.
		if (transitionCanvas != null) {
			background.setColor(transitionCanvas.getBackgroundFill());
			backgroundButton.setSelected(transitionCanvas.isBackgroundFillActive());
		}
		adjusting--;
	}
	
    /**
     * Subclasses override these model accessors; a null transition makes loadSettings show the
     * editor as off.
     */
    protected Transition getModelTransition() {
        return null;
    }
    
    protected TransitionOption getModelTransitionOption() {
        return null;
    }
    
	protected TransitionCanvas getModelTransitionCanvas() {
	    return null;
	}

	/**
	 * A transition is reported only when the on button is selected and a list entry is selected;
	 * otherwise null means no transition.
	 */
	protected Transition getUITransition() {
		if (onButton.isSelected() && transitions.getSelectedValue() != null) {
	        return (Transition) getUITransitionLibraryObject().getObject();
	      }
	      // return "no transition"
	    return null;
	}
	
    protected TransitionLibraryObject.TransitionObject getUITransitionLibraryObject() {
        // Callers must ensure a selection exists; getUITransition checks this before calling.
        ResourceLabel rl =  (ResourceLabel) transitions.getSelectedValue();
	    return (TransitionLibraryObject.TransitionObject) rl.getObject();
    }
	
	protected double getModelTransitionDuration() {
	    return 0;
	}

	protected TransitionOption getUITransitionOption() {
		// A disabled menu means the transition has no options, so null is returned instead of the
		// placeholder.
		if (options.isEnabled()) {
			return (TransitionOption) options.getSelectedItem();
		}
		return null;
	}

	protected double getUITransitionDuration() {
        return ((Number) duration.getValue()).doubleValue();
    }
	
	protected void loadTransitions() {
	    // The loader runs on the Swing event thread because it replaces the list's data.
	    com.t4l.awt.MiscAWT.runInEventDispatchThread(true, loadTransitionsRunnable);
	}

	private final Runnable loadTransitionsRunnable = new Runnable() {
        public void run() {
            adjusting++;
            ResourceObject[] to = getAvailableTransitions();
            // Each resource object is shown through its ResourceLabel, which the renderer draws
            // and loadSettings unwraps.
            ResourceLabel[] rls = new ResourceLabel[to.length];
            for (int i = 0; i < to.length; i++) {
                rls[i] = to[i].getResourceLabel();
            }
            transitions.setListData(rls);
            transitions.ensureIndexIsVisible(0);
            adjusting--;
        }
    };

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		// Reloading rebuilds the labels in the new locale; because setListData replaces the items,
		// loadSettings then restores the model's selection and settings.
		loadTransitions();
		loadSettings();
	}
	
	/**
	 * Subclasses write the UI state into their model here; it runs after every user edit that is
	 * not suppressed by adjusting.
	 */
	protected abstract void applyTransition();
	
	protected ResourceObject[] getAvailableTransitions() {
	    // The available transitions are the children of a new transition folder, listed with null
	    // arguments.
	    TransitionLibraryObject.Folder frameTransFolder = new TransitionLibraryObject.Folder();
	    return frameTransFolder.listChildren(null, null);
	}
}
