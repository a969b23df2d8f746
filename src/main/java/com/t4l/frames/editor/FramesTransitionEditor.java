/*
 * Inspector editor for transition canvases: it accepts only TransitionCanvas nodes outside capture
 * mode and shows the transition list, options and background fill controls. The controls are
 * loaded from the first selected transition canvas. applyTransition builds one
 * ChangeTransitionAction for the canvases whose settings differ from the UI and runs it through
 * the window's action manager. The selection is read from the window's selection model.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.action.ChangeTransitionAction;

import java.util.ArrayList;

import javax.swing.JComponent;

import org.apache.commons.lang.ObjectUtils;

public class FramesTransitionEditor extends BasicTransitionEditor {
  /**
   * Window used for the capture-mode check, the selection model and the action manager.
   */
  FRWindow w;

  public FramesTransitionEditor(FRWindow w) {
    super(w);

    this.w = w;

    TransitionManager.initialize ();
  }

  public boolean acceptsObject(DocumentNode obj) {
    return obj instanceof TransitionCanvas;
  }

  public boolean acceptsSelection() {
    if (w.isCaptureMode ()) return false;

    return acceptsAllInSelection(true);
  }

  public JComponent[][] getComponents() {
    return new JComponent[][] {
      { transitionScrollPane },
      { optionsLabel, options },
      { backgroundButton, background }
    };
  }

  public boolean addToInspector(InspectorLayout layout) {
    layout.addRow(transitionScrollPane, 0, true);
    layout.addRow(optionsLabel, options, true);
    layout.addRow(backgroundButton, background, false);
    return true;
  }

  public void updateComponents() {
    loadSettings();
  }

  protected Transition getModelTransition() {
    TransitionCanvas selectedCanvas = getModelTransitionCanvas();
    if (selectedCanvas!= null) {
      return selectedCanvas.getTransition();
    }

    return null;
  }

  protected TransitionOption getModelTransitionOption() {
    TransitionCanvas selectedCanvas = getModelTransitionCanvas();
    if (selectedCanvas!=null) {
      return selectedCanvas.getTransitionOption();
    }

    return null;
  }

  /**
   * The model is the first selected transition canvas; with none selected this returns null, and
   * getModelTransition and getModelTransitionOption then return null too.
   */
  protected TransitionCanvas getModelTransitionCanvas() {
    TransitionCanvas[] selectedCanvases = getSelectedCanvases();
    if (selectedCanvases == null || selectedCanvases.length==0) {
      return null;
    }

    return selectedCanvases[0];
  }

  public boolean getEditingPanelVerticalFill() {
	  return true;
  }
  
  public double getEditingPanelVerticalWeight() {
	  return 3;
  }
  public void applyTransition() {
    TransitionCanvas[] tcs = getSelectedCanvases();
    if (tcs==null||tcs.length==0) return;


    // The UI library object is pointed at the first selected canvas before the comparison below.
    getUITransitionLibraryObject().setTransitionCanvas(tcs[0]);

    // check if we should even apply the change or not (if it is the same then don't apply it)
    ArrayList<TransitionCanvas> toChange = new ArrayList<TransitionCanvas>();
    for (int i=0; i<tcs.length; i++) {
      // A canvas changes when its transition or option differs (ObjectUtils.equals treats two
      // nulls as equal) or its background toggle differs; its colour counts only while the
      // background button is on. Example: two canvases share the UI transition, one has background
      // off while the button is on, so only that one is added.
      if (!ObjectUtils.equals(tcs[i].getTransition(), getUITransition()) ||
          !ObjectUtils.equals(tcs[i].getTransitionOption(), getUITransitionOption()) ||
          tcs[i].isBackgroundFillActive() != backgroundButton.isSelected() ||
          (backgroundButton.isSelected() && !ObjectUtils.equals(tcs[i].getBackgroundFill(), background.getColor()))
        ) {
        toChange.add(tcs[i]);
      }
    }

    // If no canvas differs, toChange is empty and the action is still built and performed with an
    // empty array.
    try {
      TransitionCanvas[] changedTCs = DocumentNodeUtils.toDocumentNodeArray(toChange, TransitionCanvas.class);

      ChangeTransitionAction setTransitionAction = new ChangeTransitionAction(
          w.getDocumentEditor().getActionManager().newActionContext(),
          changedTCs,
          getUITransition(),
          getUITransitionOption(),
          backgroundButton.isSelected(),
          background.getColor());

      // The current selection is handed to the action as the selection to keep after it runs.
      setTransitionAction.setSelectionAfterAction(getSelection());

      w.getActionManager().perform(setTransitionAction);
    } catch (Exception e) {
      ErrorManager.println (e);
    }
  }

  /**
   * Returns null rather than an empty array when no transition canvas is selected, which is why
   * callers check for both.
   */
  private TransitionCanvas[] getSelectedCanvases() {
    DocumentNode[] selection = w.getSelectionModel ().getSelection();
    TransitionCanvas[] tc = DocumentNodeUtils.isolateInstancesOf(selection, TransitionCanvas.class);
    if (tc.length == 0) return null;
    return tc;
  }
}
