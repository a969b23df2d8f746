/*
 * Drains the frame's waitingDocuments queue on a background thread, one OpenDocumentJob at a time,
 * after waiting for the frame to become visible. Each job is parsed into a DocumentNode, named,
 * added to the recent list and passed to loadDocument, with one TaskDescription showing progress
 * for the whole batch. Failures are collected per job and reported together by showExceptions once
 * opening stops; otherwise the progress task is finished. A Creator parsed from the file's creator
 * string decides whether to warn that a newer version of the application made the file.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Hashtable;

/** Opens the documents waiting in the ApplicationFrame's queue on a background thread.
    
    @see ApplicationFrame
*/

final class OpenDocumentsThread extends Thread {
	private final ApplicationFrame applicationFrame;
	
	/** Parses a creator string to determine whether the file was made by a newer version of this application. */
	class Creator {
		final String originalText;
		String appName;
		float appVersion;
		
		/**
		 * Splits at the last space, so "Editor 2.1" gives name "Editor" and version 2.1. An
		 * unparsable version keeps the whole original text as the name with version 1, and text
		 * with no space leaves the name null.
		 */
		Creator(String creatorString) {
			originalText = creatorString;
			
			// strip quotation marks:
			creatorString = MiscIO.replaceText(creatorString, "\"", "");
			int spaceIndex = creatorString.lastIndexOf(' ');
			if (spaceIndex != -1) {
				appName = creatorString.substring(0,  spaceIndex);
				String appVersionString = creatorString.substring(spaceIndex + 1);
				try {
					appVersion = Float.parseFloat(appVersionString);
				} catch (NumberFormatException e) {
					appName = originalText;
					appVersion = 1f;
				}
			}
		}

		/**
		 * True only when the name matches this application's name ignoring case and the version is
		 * higher than the running one; a null name, as from "unknown", gives false.
		 */
		public boolean isUnsupported() {
			// only files made by a newer version of this application are unsupported
			float realAppVersion = Application.getApplicationVersion();
			if (appName == null || !appName.equalsIgnoreCase(Application.getApplicationName()))
				return false;
			return (appVersion > realAppVersion);
		}

		public String getApplicationName() {
			return appName;
		}
		
		public float getApplicationVersion() {
			return appVersion;
		}
		public String toString() {
			return originalText;
		}
	}
	
	static int idCtr = 0;
	
	OpenDocumentsThread(ApplicationFrame applicationFrame) {
		super("Open-Thread-" + (idCtr++));
		this.applicationFrame = applicationFrame;
	}
	
	/**
	 * Polls every 25 ms until the frame is visible, giving up early if the system is closing.
	 */
	public void run() {
		// wait for the frame to become visible:
		while (!applicationFrame.isVisible() && !WindowManager.systemClosing) {
			try {
				sleep(25);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		
		TaskDescription td = null;
		final boolean ready[] = { false };
		final Hashtable<OpenDocumentJob, Throwable> exceptions = new Hashtable<OpenDocumentJob, Throwable>();		
		try {
			while (true) {
				Creator creator = null;
	
				OpenDocumentJob openDocumentJob = null;
				MetaInfo meta            = null;
				String fileName               = null;
				
				try {
					if (WindowManager.systemClosing)
						return;
					// Jobs are taken from the front of the shared queue under its lock; an empty
					// queue ends the run.
					synchronized (applicationFrame.waitingDocuments) {
						if (applicationFrame.waitingDocuments.size() <= 0)
							return;
						openDocumentJob = applicationFrame.waitingDocuments.remove(0);
					}
					fileName = openDocumentJob.getName();
					boolean canReadAndWrite = openDocumentJob.canReadAndWrite();
					// A job that cannot read and write is failed with
					// OverlappingFileLockException, which showExceptions counts as a lock failure.
					if (!canReadAndWrite) {
						throw new OverlappingFileLockException();
					}
					String title = Strings.Get(openDocumentJob.getDialogTitleKey());
		
		
					// A single TaskDescription, created for the first job, reports progress for
					// the whole batch.
					if (td == null)
						td = applicationFrame.createTaskDescription(Strings.Get("ApplicationFrame.OpeningProgressMessageReading"), title);
					
					DocumentNode documentRoot;
					try {
						meta = openDocumentJob.getMetaInfo();
						if (meta != null && meta.getValue("creator") != null)
							creator = new Creator((String) meta.getValue("creator"));
						
						long time = System.currentTimeMillis();
						documentRoot = openDocumentJob.getDocumentNode(applicationFrame, td);
						// The creator comes from the meta info when it has one, otherwise from the
						// parsed root's transient value.
						if (creator == null && documentRoot.getTransientValue("creator") != null)
							creator = new Creator((String) documentRoot.getTransientValue("creator"));

						time = System.currentTimeMillis() - time;
						System.out.println("Opening " + openDocumentJob.getName() + " took " + time + " ms");
					} catch (Throwable e) {
						// A creator is set even on failure so the outer catch can test
						// isUnsupported and explain the error by version.
						if (creator == null)
							creator = new Creator("unknown");
						
						// A cancelled task drops every queued document and lets the job clean up
						// through cancel() before stopping.
						if (td.isCancelled()) {
							applicationFrame.waitingDocuments.clear();
							try {
								openDocumentJob.cancel();
							} catch (Exception e2) {
								ErrorManager.println(e2);
							}
							
							return;
						}
						throw e;
					}
					if (creator == null)
						creator = new Creator("unknown");
					
					if (td.isCancelled()) {
						applicationFrame.waitingDocuments.clear();
						try {
							openDocumentJob.cancel();
						} catch (Exception e2) {
							ErrorManager.println(e2);
						}
						return;
					}
		
			        
					documentRoot.setName(fileName);
		
					openDocumentJob.addToRecentDocumentList(applicationFrame, documentRoot);
					
					// If loading is refused, the rest of the queue is dropped and the thread
					// stops.
					boolean success = applicationFrame.loadDocument(documentRoot, openDocumentJob, creator.toString(), td);
					if (success) {
						final boolean fullscreen = meta == null ? false : Boolean.TRUE.equals(meta.getValue("fullscreen"));
						
						// Cache clearing and full-screen display go to the event thread; full
						// screen is used only when the meta info's fullscreen value is TRUE.
						MiscAWT.invokeLater(new Runnable(){
							public void run() {
								VisualCanvasPanel vcp = applicationFrame.getVisualCanvasPanel();
								if (vcp != null)
									vcp.clearCache();
								if (fullscreen && vcp != null)
									vcp.showFullScreen(vcp.getCanvas(), VisualCanvasPanel.DEFAULT_MODE);
							}
						});
						
						if (creator.isUnsupported()) {
							showVersionWarningDialog(creator);
						}
					} else {
						applicationFrame.waitingDocuments.clear();
						return;
					}
				} catch (Throwable e) {
					if (openDocumentJob != null) {
						synchronized (applicationFrame.waitingDocuments) {
							applicationFrame.waitingDocuments.remove(openDocumentJob);
						}
						// User cancellation isn't reported. Any other failure on a file made by a
						// newer version is wrapped in an UnsupportedFileException naming the
						// creator, with the original as cause.
						if (!(e instanceof UserCancelledException)) {
							if (creator != null && creator.isUnsupported()) {
								String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionError", fileName,
										creator.toString(), Application.getApplicationName());
								UnsupportedFileException wrappedException = new UnsupportedFileException(msg);
								wrappedException.initCause(e);
								e = wrappedException;
							}
							exceptions.put(openDocumentJob, e);
						}
					}
				}
			}
		} finally {
			// Runs on every exit from the loop, including returns: failures are reported,
			// otherwise the progress task shows a cleanup note and finishes.
			if (exceptions.size() > 0) {
				showExceptions(td, exceptions);
			} else {
				if (td != null) {
					td.setIndeterminate(true);
					td.setNote(Strings.Get("ApplicationFrame.OpeningProgressMessageCleaning"));
				}
				System.gc();
				System.runFinalization();
				if (td != null) {
					td.finish();
				}
			}
			ready[0] = true;
		}
	}
	

    /** Warns the user that a file was created by a newer version of this application.
     	@param creator       the creator of the file
     */
    void showVersionWarningDialog(Creator creator) {
    	String msg = Strings.Get("ApplicationFrame.WrongApplicationVersionWarning", creator.getApplicationName());
		MessageDialog.showWarningDialog(applicationFrame, msg, "oldVersionWarning");
    }


	/**
	 * Lists each failed name on its own indented line and ends by throwing, so the error leaves
	 * run() through its finally block.
	 */
	private void showExceptions(TaskDescription td,
			Hashtable<OpenDocumentJob, Throwable> exceptions) {
		if (td != null)
			td.cancel();
		String text = "";
		Enumeration<OpenDocumentJob> e = exceptions.keys();
		int ctr = 0;
		boolean allLockedExceptions = true;
		UserFriendlyException singularException = null;
		while (e.hasMoreElements()) {
			OpenDocumentJob job = e.nextElement();
			if (ctr == 0) {
				text = "   " + job.getName() + "";
			} else {
				text+= "\n   " + job.getName();
			}
			System.err.println("The file \"" + job.getName() + "\" could not be opened:");
			Throwable e2 = exceptions.get(job);
			ErrorManager.println(e2);
			if (!(e2 instanceof OverlappingFileLockException)) {
				allLockedExceptions = false;
			}
			// singularException survives only if the first failure is a UserFriendlyException and
			// no second one follows, so a lone such error is rethrown as is.
			if (ctr == 0 && e2 instanceof UserFriendlyException) {
				singularException = (UserFriendlyException)e2;
			} else {
				singularException = null;
			}
			ctr++;
		}
		if (singularException != null) {
			throw singularException;
		}
		// When every failure was a lock failure, the locked-file message is used instead of the
		// general one.
		if (allLockedExceptions)
			throw new UnsupportedFileException(Strings.Get("OpenErrorLocked", text));
		else
			throw new UnsupportedFileException(Strings.Get("OpenError", text));
	}
}
