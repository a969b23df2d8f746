package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.TabbedDocumentPanel;
import com.t4l.swing.tabs.JTab;

/** An ApplicationFrame that supports multiple tabbed documents.
    
    @see ApplicationFrame
*/
public abstract class MDIApplicationFrame extends ApplicationFrame {
	private static final long serialVersionUID = 1L;
	private TabbedDocumentPanel tabs;

    /** Create a new ApplicationFrame */
    public MDIApplicationFrame(String title) {
        super(title);
    }
    
    /* The panel is created lazily without synchronization, so it is best to call this
        method first from the event dispatch thread.
    */
    public TabbedDocumentPanel getTabbedDocumentPanel() {
		// The panel is built on first use from documentManager and emptyWorkspacePanel, so those
		// must already be set by then.
		if (tabs == null) {
			
			tabs = new TabbedDocumentPanel(documentManager, emptyWorkspacePanel);
		}
		return tabs;
	}
    
    /** Returns null here; subclasses may return the EditingPanel that is currently being edited. */
	public EditingPanel getSlideEditingPanel() {
		return null;
	}


	/** Create a new ApplicationFrame without title */
	public MDIApplicationFrame() {
		super();
	}
    
    public boolean supportsTabbedDocuments() {
    	return true;
    }
    
	public String updateFrameTitle() {
		String title = super.updateFrameTitle();
		// This keeps the current document's tab label in step with the frame title.
		updateTabTitle(title);
		return title;
	}
	
	public void updateTabTitle() {
		updateTabTitle(getOpenDocumentName());
	}
	public String getOpenDocumentName() {
		// During a slide show no document name is reported, and updateTabTitle() leaves tab names
		// unchanged.
		if (isInSlideShow())
			return null;
		return super.getOpenDocumentName();
	}
	public void updateTabTitle(String docName) {
		if (isInSlideShow())
			return;
		
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			// Only an editor that stored its tab under "tabbedPanel.tabKey" gets renamed.
			// Otherwise the call does nothing.
			JTab tab = (JTab) docEditor.get(TabbedDocumentPanel.TAB_KEY, null);
			
			if (tab != null) {
				getTabbedDocumentPanel().setTabName(tab, docName);	
			}
		}
	}

}
