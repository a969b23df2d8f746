/*
 * Fill editor for shapes that follows whichever document editor is selected and refreshes whenever
 * the shape or shape-file setting changes. In a freehand, polygon or shape drawing mode it stays
 * visible and targets the shape being drawn, falling back to a recorded paint container. In the
 * default mode it works on the selection. Outside these cases the base editor decides.
 */
package com.t4l.frames.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShapeCreationEditor;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRShapesGradientFillEditor extends BasicGradientFillableEditor
	{
		public FRShapesGradientFillEditor(ApplicationFrame appFrame)
		{
			super(appFrame, true, true);
			// Switching documents rebinds the property listener to the newly selected document
			// editor.
			appFrame.getDocumentManager().addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						DocumentEditor docEditor = FRShapesGradientFillEditor.this.appFrame.getDocumentManager().getSelectedDocumentEditor();
						bind(docEditor);
					}
				});	

			// Binds to the current document editor straight away, before any switch happens.
			bind(appFrame.getDocumentEditor());
		}
		
		/**
		 * Document editor that currently carries docPropertyListener, or null when none does.
		 */
		DocumentEditor boundEditor;
		
		private void bind(DocumentEditor docEditor)
		{
			// The listener leaves the editor bound before, so it is never added twice.
			if(boundEditor != null)
				boundEditor.removePropertyChangeListener(docPropertyListener);
			boundEditor = docEditor;
			// A null editor leaves nothing bound until the next switch.
			if(docEditor != null)
				docEditor.addPropertyChangeListener(docPropertyListener);
		}	
		
		PropertyChangeListener docPropertyListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					// Both the shape file and the shape setting lead to the same full refresh.
					if(ShapeCreationEditor.SETTING_SHAPE_FILE.equals(e.getPropertyName()))
					{
						updateComponents();
					}
					else if(ShapeCreationEditor.SETTING_SHAPE.equals(e.getPropertyName()))
					{
						updateComponents();
					}					
				}
			};	

		public ScrollablePreview.WorkspaceMode getMode()
		{
			// Without a frame or canvas panel, the mode falls back to the default mode.
			if(appFrame != null && appFrame.getVisualCanvasPanel() != null)
				return appFrame.getVisualCanvasPanel().getMode();
			else
				return ScrollablePreview.DEFAULT_MODE;
		}
		
		public boolean acceptsObject(DocumentNode o)
		{
			return o instanceof VisualShape;
		}
		
		public boolean shouldShow()
		{
			// Capture mode, or a missing canvas panel, always hides the editor.
			if(appFrame.isCaptureMode() || appFrame.getVisualCanvasPanel() == null)
				return false;
			// make sure it never gets hidden when in a drawing mode
			if(getMode() == VisualCanvasPanel.FREEHAND_MODE ||
			   getMode() == VisualCanvasPanel.POLYGON_MODE ||
			   getMode() == VisualCanvasPanel.SHAPE_MODE)
			   return true;
				
			// In the default mode the editor stays hidden; any other mode that is not a drawing
			// mode defers to the base check.
			return getMode() != VisualCanvasPanel.DEFAULT_MODE && super.shouldShow();
	   }
		
		public boolean chooseTexturePaintFile()
		{
			return chooseTexturePaintFile(true);
		}
		
		public Fillable getLeadFillable()
		{
			// A finished selected shape comes first. Next comes the shape being drawn, if it is
			// fillable and a drawing mode is active. Otherwise the recorded paint container is
			// used.
			Object obj = super.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished())
				return (Fillable)obj;

			if(appFrame != null && appFrame.getVisualCanvasPanel() != null &&
				(appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
				 appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
				 appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE))
			{
				VisualMember shape = appFrame.getVisualCanvasPanel().getModeShape();
				if(shape instanceof Fillable)
					return (Fillable)shape;
				}
			return getRecordedPaintContainer();
		}
	 
		public Paint getPaint()
		{
			DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
			// Black is returned whenever no document editor is selected, before any fillable is
			// looked up.
			if(docEditor == null)
				return Color.black;
	 
			Object obj = getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished())
				return ((VisualShape)obj).getFill();

			// If the lead is not a finished shape, the fill comes from the recorded container.
			HasOptionalFill hof = getRecordedPaintContainer();
			return hof.getFill();
		}

		public boolean isFillActive()
		{
			// The active state comes from the same source as getPaint: a finished shape's own
			// flag, otherwise the recorded container's flag.
			Object obj = getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished())
				return ((VisualShape)obj).isFillActive();
			else
			{
				HasOptionalFill hof = getRecordedPaintContainer();
				return hof.isFillActive();
			}
		}
		
		public void updateComponents()
		{
			// actionUpdate runs before the base refresh.
			actionUpdate();
			super.updateComponents();
		}
		
		public DocumentNode[] getFillableSelection()
		{
			// Only the default mode exposes the fillable selection; every other mode returns an
			// empty array.
			if(getMode() == VisualCanvasPanel.DEFAULT_MODE)
				return super.getFillableSelection();
			else
				return new DocumentNode[0];
		}		
	}
