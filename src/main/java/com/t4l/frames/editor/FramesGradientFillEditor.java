/*
 * Gradient fill editor that narrows the nodes it edits and hides itself in capture mode and in the
 * freehand, polygon and shape drawing modes. It also drops the opacity control when frames or
 * frame groups are selected. It lays out the id, colour and preview rows, adding the preview row
 * with tightened spacing in a grid inspector.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;

public class FramesGradientFillEditor extends BasicGradientFillableEditor {

  public FramesGradientFillEditor(ApplicationFrame appFrame) {
    super(appFrame, true, true);
  }

  public boolean acceptsObject (DocumentNode o) {
    // Text and text bubbles, transition canvases and clip-art groups are refused before the
    // superclass check.
    if (VisualMemberUtils.isTextOrTextBubble (o)) return false;
    if (o instanceof TransitionCanvas) return false;

    if (o instanceof VisualGroup &&
      ((VisualGroup)o).isClipArt()
       ) return false;

    return super.acceptsObject (o);
  }

  public boolean shouldShow () {
    if (appFrame.isCaptureMode ()) return false;
    // A missing canvas panel is treated like a drawing mode: the editor stays hidden.
    if ((appFrame.getVisualCanvasPanel () == null) ||
      (appFrame.getVisualCanvasPanel ().getMode () == VisualCanvasPanel.FREEHAND_MODE ||
      appFrame.getVisualCanvasPanel ().getMode () == VisualCanvasPanel.POLYGON_MODE ||
      appFrame.getVisualCanvasPanel ().getMode () == VisualCanvasPanel.SHAPE_MODE)) {
      return false;
    }

    // The selection is first passed through VisualGroup.expandNonClipArt, and every resulting node
    // must be accepted before the superclass gets a say.
    if (!acceptsAllObjects(VisualGroup.expandNonClipArt(getSelection(), true), true)) return false;

    return super.shouldShow ();

  }

  protected boolean allowOpacityControl() {
    DocumentNode[] nodes = getSelection();
    // A single canvas or canvas group anywhere in the selection removes opacity control, even when
    // shapes are selected too.
    for (int i=0; i<nodes.length; i++)
      if (nodes[i] instanceof VisualCanvas ||
        nodes[i] instanceof VisualCanvasGroup)
        return false;

    return super.allowOpacityControl();
  }

  public JComponent[][] getComponents() {
    ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();

    // The id row is always first; the colour and preview rows are added only when their labels are
    // visible.
    rows.add(new JComponent[] { idPanel, comboBox } );
    if (colorLabel.isVisible())
      rows.add(new JComponent[]{ colorWellLabel, colorWellPanel, editButton });
    if (previewLabel.isVisible())
      rows.add(new JComponent[]{ previewLabel, previewPanel, changeFileButton });

    return rows.toArray(new JComponent[rows.size()][]);
  }

  public boolean addToInspector(InspectorLayout layout) {
    layout.addRow(idPanel, comboBox, true);
    layout.addRow(colorWellLabel, colorWellPanel, false, editButton);
    // On a grid layout, the preview row is added with a zero row gap and zero top and bottom
    // border insets, then the saved gap and insets are restored so rows added later keep normal
    // spacing.
    int rowGap=0;
      Insets insets = null;
      if(layout instanceof InspectorGridBagLayout){
    	  InspectorGridBagLayout grid = (InspectorGridBagLayout) layout;
    	  rowGap= grid.getRowGap();
     	  insets = grid.getBorderInsets();
    	  grid.setRowGap(0);
    	  grid.setBorderInsets(0, insets.left, 0, insets.right);
      }      	  
    layout.addRow(previewLabel, previewPanel, false, changeFileButton);
    if(layout instanceof InspectorGridBagLayout){
      	  InspectorGridBagLayout grid = (InspectorGridBagLayout) layout;
    	  grid.setRowGap(rowGap);
    	  grid.setBorderInsets(insets.top, insets.left, insets.bottom, insets.right);
      }
    return true;
  }

}
