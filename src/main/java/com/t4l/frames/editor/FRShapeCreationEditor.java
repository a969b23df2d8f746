/*
 * Shape-creation editor limited to the shape workspace mode. It hides the fill, angle, dash and
 * stroke styling controls, accepts any object, and offers shapes from a media directory alongside
 * nine premade snippet files.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.frames.FRWindow;
import com.t4l.io.MiscIO;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;

import javax.swing.JScrollPane;

public class FRShapeCreationEditor extends BasicShapeCreationEditor
	{
		public FRShapeCreationEditor(FRWindow w)
		{
			// Only shape mode is passed to the base editor as a workspace mode.
			super(w, new ScrollablePreview.WorkspaceMode[] {VisualCanvasPanel.SHAPE_MODE});

			// hide these controls
			filledButton.setVisible(false);
			angledButton.setVisible(false);
			dashedButton.setVisible(false);
			checkboxRow.setVisible(false);
			shapeLabel.setVisible(false);
			strokeLabel.setVisible(false);
			strokePreview.setVisible(false);
			strokeWidth.setVisible(false);
		}
		
		public boolean acceptsObject(DocumentNode obj)
		{
			return true;
		}
	
		// use less vertical space on small screens
		protected int getPreferredScrollPaneHeight(JScrollPane scrollPane)
			{
				// The scroll pane is 120 pixels tall, or 60 when the preferences report a small
				// screen.
				int height = 120;
				
				if(UIPreference.isSmallScreen())
					height = 60;
				return height;				
			}
		
		protected File getShapesDirectory()
		{
			return MiscIO.getMediaDirectory("Pixie 3 Shapes");
		}
		
		protected String[] getPremadeSnippets()
		{
			return new String[] {
				"plain_line.snippet", "plain_arrow.snippet", "plain_arrow_2tip.snippet",
				"plain_wavy_line.snippet", "circle.snippet", "square.snippet", "triangle.snippet", "diamond.snippet", "star.snippet"
				};
		}
	}
