/*
 * Adapts the shared new-document panel for Frames. Width and height come from the MoviePreference
 * default with a minimum of 1, the page count is always 1, and the size and page controls are
 * hidden. Choosing an orientation becomes an ActionEvent sent to the owning window's
 * actionListener, with newAnimation as the source and a document size name as the command.
 */
package com.t4l.frames;

import com.t4l.frames.preferences.MoviePreference;
import com.t4l.swing.NewDocumentSubpanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

public class FramesNewDocumentSubpanel
        extends NewDocumentSubpanel {

  private FRWindow frameWindow;

  public FramesNewDocumentSubpanel(FRWindow frameWindow) {
    this.frameWindow = frameWindow;
    // The portrait button is reused to show the widescreen icon.
    portraitButton.setIcon(WIDESCREEN_ICON);
  }

  /**
   * Math.max keeps the width at least 1, so a stored width of 0 or below yields 1; the height
   * below is clamped the same way.
   */
  protected int getDefaultDocumentWidth() {
    Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
    return Math.max(defaultDimension.width, 1);
  }

  protected int getDefaultDocumentHeight() {
    Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
    return Math.max(defaultDimension.height, 1);
  }

  protected int getDefaultPageCount() {
    return 1;  // Default single-page document
  }

  protected String getLandscapeButtonKey() {
    return "FramesProjectMenu.NewProject.Landscape";
  }

  protected String getPortraitButtonKey() {
    return "FramesProjectMenu.NewProject.Portrait";
  }

  /**
   * These empty keys go with getShowPages returning false.
   */
  protected String getPagesLabelKey() {
    return "";         // Not used
  }

  protected String getPagesTipKey() {
    return "";          // Not used
  }

  protected String getWidthTipKey() {
    return "FramesProjectMenu.NewProject.WidthTip";
  }

  protected String getHeightTipKey() {
    return "FramesProjectMenu.NewProject.HeightTip";
  }

  protected String getSizeLabelKey() {
    return "FramesProjectMenu.NewProject.SizeLabel";
  }

  protected boolean getShowSize() {
    return false;
  }

  /**
   * Choosing widescreen sends the WIDESCREEN size name as the command; any other choice sends
   * STANDARD, both through the same newAnimation action.
   */
  protected void fireNewDocument(boolean widescreen) {
    if (widescreen) {
      frameWindow.actionListener.
              actionPerformed(new ActionEvent(frameWindow.actions.newAnimation,
                      ActionEvent.ACTION_PERFORMED,
                      MoviePreference.DocumentSize.WIDESCREEN.toString() // Command
              ));
    }
    else {
      frameWindow.actionListener.
              actionPerformed(new ActionEvent(frameWindow.actions.newAnimation,
                      ActionEvent.ACTION_PERFORMED,
                      MoviePreference.DocumentSize.STANDARD.toString()     // Command
              ));
    }
  }

  protected String getHeaderKey() {
    return "FramesProjectMenu.NewProject.Header";
  }

  protected boolean getShowPages() {
    return false;
  }
}
