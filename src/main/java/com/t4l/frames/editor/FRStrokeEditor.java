/*
 * Stroke editor that follows the canvas drawing modes. While a freehand, polygon or shape mode is
 * active, it stays visible and edits the unfinished shape being drawn. It also refreshes itself on
 * document-editor changes through a listener attached on its first refresh. Clip-art groups and
 * text bubbles are not accepted, and object-menu items are offered only for selections that have a
 * stroke.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRStrokeEditor extends BasicStrokeEditor
	{
		public FRStrokeEditor(FRWindow f)
		{
			super(f, true);
		}

		/**
		 * Set once the change listener is attached. The attempt repeats on each refresh until the
		 * document editor is a SimpleDocumentEditor.
		 */
		boolean addedListener = false;
		public void updateComponents()
		{
			if(!addedListener && appFrame != null)
			{
				DocumentEditor docEditor = appFrame.getDocumentEditor();
				if(docEditor instanceof SimpleDocumentEditor)
				{
					((SimpleDocumentEditor)docEditor).addChangeListener(new ChangeListener()
						{
							public void stateChanged(ChangeEvent e)
							{
								// Only document changes during a drawing mode trigger a refresh,
								// and that refresh is run through the event-thread helper.
								if(appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
									appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
									appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)
									MiscAWT.runInEventDispatchThread(false, new Runnable()
										{
											public void run()
											{
												updateComponents();
											}
										});
							}
						});
					addedListener = true;
				}
			}
					
			super.updateComponents();
		}

		public ScrollablePreview.WorkspaceMode getMode()
		{
			// Without a frame or canvas panel, the mode falls back to the default mode.
			if(appFrame != null && appFrame.getVisualCanvasPanel() != null)
				return appFrame.getVisualCanvasPanel().getMode();
			else
				return ScrollablePreview.DEFAULT_MODE;
		}
		
		public boolean acceptsSelection()
		{
			// Groups that are not clip art are first expanded into their members, and every
			// resulting object must be accepted before the base check runs.
			if(acceptsAllObjects(VisualGroup.expandNonClipArt(getSelection(), true), true))
				return super.acceptsSelection();
			return false;
		}
		
		public boolean acceptsObject(DocumentNode o)
		{
			if(o instanceof VisualGroup && ((VisualGroup)o).isClipArt())
				return false;
			if(o instanceof VisualTextBubble)
				return false;
			return super.acceptsObject(o);
		}

		public DocumentNode getLeadingSelection()
		{
			// try to make this work smoothly with drawing modes
			if(appFrame != null && appFrame.getVisualCanvasPanel() != null &&
				(appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
				 appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
				 appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE))
			{
				// An unfinished shape being drawn takes priority; once it is finished, the
				// ordinary selection is used.
				VisualMember shape = appFrame.getVisualCanvasPanel().getModeShape();
				if(shape instanceof VisualShape && !((VisualShape)shape).isFinished())
					return shape;
			}
			return super.getLeadingSelection();				
		}
		
		public boolean shouldShow()
		{
			// Capture mode, or a missing canvas panel, hides the editor; any drawing mode keeps it
			// shown regardless of the base check.
			if(appFrame.isCaptureMode() || appFrame.getVisualCanvasPanel() == null)
				return false;
			// make sure it never gets hidden when in a drawing mode
			if(appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
			   appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
			   appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)
			   return true;
			return super.shouldShow();
		}
		
		public void updateObjectMenu(JMenu objectMenu)
		{
			// only offer stroke items for strokable selections
			DocumentNode obj = getLeadingSelection();
			// If the lead selection has no stroke, including when it is null, the menu is left
			// untouched.
			if(obj instanceof HasStroke)
				super.updateObjectMenu(objectMenu);
		}
	}
