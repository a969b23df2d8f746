/*
 * Supplies the inspector header for an FRWindow. When the base header is the page-options key and
 * the canvas panel is in freehand, polygon or shape mode, it substitutes the pencil, pen or shape
 * options header. In every other case the base header passes through unchanged. A base header that
 * is not a LocalizedString.Basic is logged and returned as is.
 */
package com.t4l.frames;

import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FREditorInspectorSheet extends EditorInspectorSheet {

	private static final String INSPECTOR_HEADER_PENCIL = "FRInspector.pencilOptionsHeader";
	private static final String INSPECTOR_HEADER_PEN = "FRInspector.penOptionsHeader";
	
	private FRWindow frWindow;
	
	public FREditorInspectorSheet(FRWindow frWindow, Inspector i) {
		super(i);
		
		this.frWindow = frWindow;
	}
	
	@Override
	protected LocalizedString getInspectorHeaderText() {
		// Starting from the base header means every case that does not match falls through and
		// returns it unchanged.
		LocalizedString header = super.getInspectorHeaderText();
		
		try {
			LocalizedString.Basic basicHeader = (LocalizedString.Basic)header;
					
			String key = basicHeader.getKey();
			VisualCanvasPanel canvasPanel = frWindow.getVisualCanvasPanel();
			
			// intercept the default inspector header text if we are in a special workspace mode
			if (key != null && key.equals("Inspector.pageOptionsHeader") && 
					canvasPanel != null) {
				ScrollablePreview.WorkspaceMode mode = canvasPanel.getMode();
				
				if (mode == VisualCanvasPanel.VCPWorkspaceMode.FREEHAND_MODE) {
					header = new LocalizedString.Basic(INSPECTOR_HEADER_PENCIL);
				} else if (mode == VisualCanvasPanel.VCPWorkspaceMode.POLYGON_MODE) {
					header = new LocalizedString.Basic(INSPECTOR_HEADER_PEN);
				} else if (mode == VisualCanvasPanel.VCPWorkspaceMode.SHAPE_MODE) {
					header = new LocalizedString.Basic("Inspector.shapeOptionsHeader");
				}
			}
			
		} catch (ClassCastException cce) {
			// header still holds the base value here, so the inspector shows the default text.
			ErrorManager.println(cce);
		}
		
		return header;
	}
}
