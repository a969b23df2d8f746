/*
 * Editor with no panel controls that only contributes to the context menu. When a shape is
 * clicked, it appends two checkbox items for node handles and fill handles, each mimicking the
 * matching item on the window.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class FRShapeHandleEditor extends Editor
	{
		/**
		 * Window whose handle menu items are mirrored.
		 */
		FRWindow w;
		
		MimicCheckBoxMenuItem nodeHandlesItem;
		MimicCheckBoxMenuItem fillHandlesItem;
		
		public FRShapeHandleEditor(FRWindow w)
		{
			super(w);
			this.w = w;
		}
		
		public boolean acceptsSelection()
		{
			return acceptsAllInSelection(true);
		}
 
		public boolean acceptsObject(DocumentNode obj)
		{
			return obj instanceof VisualShape;
		}
		
		public JComponent[][] getComponents()
		{
			// no components, context menu only
			return new JComponent[][]
				{
					new JComponent[0]
				};
		}
		   
		public void updateComponents()
		{
		}
		
		public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
		{
			if(clickedObject instanceof VisualShape)
			{
				// The items are created on first use; later calls update them instead, so they
				// reflect the window items' current state.
				if(nodeHandlesItem == null)
				{
					nodeHandlesItem = new MimicCheckBoxMenuItem(w.nodeHandlesItem);
					fillHandlesItem = new MimicCheckBoxMenuItem(w.fillHandlesItem);
				}
				else
				{
					nodeHandlesItem.update();
					fillHandlesItem.update();
				}
				
				// A separator is added only when the menu already holds items, so the menu never
				// starts with one.
				if(menu.getComponentCount() > 0)
					menu.addSeparator();
				menu.add(nodeHandlesItem);
				menu.add(fillHandlesItem);
			}
		}
	}
