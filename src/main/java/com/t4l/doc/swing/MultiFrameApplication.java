package com.t4l.doc.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.window.WindowManager;

/** An ApplicationFrame for applications that use multiple frames, where closing
    the last frame closes the project.
    
    @see ApplicationFrame
*/
public abstract class MultiFrameApplication extends ApplicationFrame {
	private static final long serialVersionUID = 1L;

	/** Create a new ApplicationFrame */
	public MultiFrameApplication(String title) {
		super(title);
	}
	
	/** Create a new ApplicationFrame */
	public MultiFrameApplication() {
		super();
	}

	/** If askToSave is true and this is the last window, asks whether to close the project;
	    otherwise invokes WindowManager.tryToClose(). If askToSave is false, the project
	    is closed right away.
	*/
	public void doClose(boolean askToSave) {
		WindowManager.preparingDialog();
		if (askToSave) {
			// Only the last open frame asks about closing the whole project. Any other frame
			// closes on its own through tryToClose().
			if (count() == 1) {
				askToCloseProject();
			} else {
				WindowManager.tryToClose(this, true);
			}
		} else {
			closeProject();
		}
	}
	
	/** Subclasses should override this method to do whatever it is necessary to "close the project." */
	protected abstract void closeProject();

	protected void askToCloseProject() {
		
		// The question is asked off the calling thread. closeProject() then runs on the event
		// thread through invokeAndWait(), and any exception from that call is dropped.
		Thread askToCloseThread = new Thread() {
			public void run() {
				boolean canClose = WindowManager.askToClose(getDocumentEditor(), true, MultiFrameApplication.this);
				if (canClose) {
					try {
						MiscAWT.invokeAndWait(new Runnable(){
							@SuppressWarnings("synthetic-access")
							public void run() {
								closeProject();
							}
						});
					} catch (Exception e) {
					}
				}				
			}
		};
		askToCloseThread.start();
	}

}
