/*
 * Runs on its own thread to turn the user's selected locations into document pages and hand the
 * chosen ones to a PageImporter. collectDocuments first expands folders through a suffix filter
 * and downloads collaboration projects into temporary files. Then a pool of worker threads fills
 * the shared allPages vector, and each worker calls finishCollectingPages when it is done. The run
 * loop waits, woken by list changes, cancellation or completion, until every source finishes or
 * some source yields a second page. It then shows a page chooser or accepts all pages, and cleanup
 * deletes the temporary files whatever the outcome.
 */
package com.t4l.importFiles;

import com.bric.swing.BasicCancellable;
import com.bric.swing.DialogFooter;
import com.bric.swing.io.IOLocation;
import com.bric.swing.io.IOLocationFilter;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.debug.Debugger;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ImportFilesThread extends Thread {
	/**
	 * Numbered into each new thread's name.
	 */
	private static int importPagesThreadID = 0;
	
	
	/**
	 * Reads the pages of one source into the shared list, then reports to the caller in a finally
	 * block, so the caller's count of finished sources reaches the total even when reading throws.
	 */
	static class CollectPagesRunnable implements Runnable {
		IOLocation src;
		List<DocumentPage> pages;
		Cancellable cancellable;
		ImportFilesThread caller;
		CollectPagesRunnable(IOLocation src, List<DocumentPage> pages, Cancellable cancellable, ImportFilesThread caller ) {
			this.src = src;
			this.pages = pages;
			this.cancellable = cancellable;
			this.caller = caller;
		}
		public void run() {
			try {
				DocumentPage.getPages(src,pages, cancellable);
			} finally {
				caller.finishCollectingPages(src);
			}
		}
		
	}
	
	/**
	 * Passes collaboration locations unchanged, and other locations whose lower-cased path ends
	 * with a dot plus a readable image type or one of the listed document and template suffixes;
	 * returns null to reject. The suffix array is built on the first call. Example: "Photo.JPG"
	 * becomes "photo.jpg" and passes if "jpg" is among the readable types.
	 */
	private static IOLocationFilter importLocationFilter = new IOLocationFilter() {
		String[] suffixArray;
		public IOLocation filter(IOLocation loc) {
			if (suffixArray==null) {
				Vector<String> suffixes = new Vector<String>();
				for (String s : ImageUtilities.getReadableFileTypes() ) {
					suffixes.add(s);
				}
				suffixes.add(Tech4Learning.PIXIE_2_FILE);
				suffixes.add(Tech4Learning.PIXIE_2_TEMPLATE);
				suffixes.add(Tech4Learning.PIXIE_3_FILE);
				suffixes.add(Tech4Learning.PIXIE_3_TEMPLATE);
				suffixes.add(Tech4Learning.TWIST_FILE);
				suffixes.add(Tech4Learning.TWIST_TEMPLATE);
				suffixes.add(Tech4Learning.IMAGEBLENDER_FILE);
				suffixes.add(Tech4Learning.IMAGEBLENDER_TEMPLATE);
				suffixArray = suffixes.toArray(new String[suffixes.size()]);
				for (int i = 0; i < suffixArray.length; i++) {
					suffixArray[i]= suffixArray[i].toLowerCase();
				}
			}
			if (loc instanceof CollaborationLocation) {
				return loc;
			}
			String path = loc.getPath().toLowerCase();
			for (int i = 0; i < suffixArray.length; i++) {
				if (path.endsWith("."+suffixArray[i]) ) return loc;
			}
			return null;
		}
	};
	
	final IOLocation[] selectedLocs;
	ApplicationFrame frame;
	PageImporter importer;
	
	/**
	 * Sources whose pages will be collected; its size is the count that finishedSources must
	 * reach.
	 */
	Vector<IOLocation> chosenFiles = new Vector<IOLocation>();
	/**
	 * Display name for each source; a temporary collaboration file maps to its group name.
	 */
	Hashtable<IOLocation, String>chosenFileNames = new Hashtable<IOLocation, String>();
	/**
	 * Temporary files written for collaboration projects, deleted by cleanup.
	 */
	Vector<File> filesToDelete = new Vector<File>();
	WatchableVector<DocumentPage> allPages = new WatchableVector<DocumentPage>(); //holds the master list of all pages
	TaskDescription td;
	/** Creates a new instance of ImportFilesThread */
	public ImportFilesThread(final ApplicationFrame appFrame, final IOLocation[] selectedLocs, PageImporter importer) {
		super("ImportPagesThread id="+importPagesThreadID++);
		this.selectedLocs = selectedLocs;
		this.frame = appFrame;
		this.importer = importer;
	}

	
	/**
	 * True once every source has reported; with no chosen files it is true at once.
	 */
	private boolean isFinishedCollectingPages() {
		return finishedSources==chosenFiles.size();
	}
	
	/**
	 * True as soon as two pages share a source. Pages from A, B, A return true at the third page;
	 * one page from each of many files returns false.
	 */
	private boolean isMultiPage() {
		HashSet<IOLocation> sources = new HashSet<IOLocation>();
		for (int i = 0; i < allPages.size(); i++) {
			DocumentPage page = allPages.get(i);
			if (sources.contains(page.source)) return true; 
			sources.add(page.source);
		}
		return false;
	}
	
	private int finishedSources = 0;
	/**
	 * Called from worker threads. The last source to finish closes the progress task and wakes the
	 * waiting run loop.
	 */
	protected void finishCollectingPages(IOLocation src) {
		synchronized (this) {
			finishedSources++;
		}
		if (finishedSources == this.chosenFiles.size() ) {
			td.finish();
			synchronized (this) {
				notify();
			}
		}
		
	}
	
	public void run() {
		try {
			// Must come first: chosenFiles is the workers' input, and its size is the finish
			// target.
			collectDocuments();
			// Wakes the wait whenever pages arrive, so the multi-page check runs soon after.
			allPages.addListDataListener(new ListDataListener() {
				public void contentsChanged(ListDataEvent e) {
					synchronized (ImportFilesThread.this) {
						ImportFilesThread.this.notify();
					}
				}
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}
			});
			// Created before the workers start, because they use it as their Cancellable and
			// finishCollectingPages finishes it.
			td = frame.createTaskDescription(
						Strings.Get(Application.getApplicationName()+"ImportDialog.progressDialogNote"), 
						Strings.Get(Application.getApplicationName()+"ImportDialog.progressDialogTitle")
				);
			td.setIndeterminate(true);
			td.addCancelListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					synchronized (ImportFilesThread.this) {
						ImportFilesThread.this.notify();
					}
				}
				
			});
			// Reads up to 8 sources at once.
			ExecutorService collectPagesExecutor = Executors.newFixedThreadPool(8,new NamedThreadFactory("ImportFiles:CollectingPages"));
			try {
				for (int i = 0; i < chosenFiles.size(); i++) {
					IOLocation f = chosenFiles.get(i);
					CollectPagesRunnable collector = new CollectPagesRunnable(f, allPages,td, this);
					
					collectPagesExecutor.execute(collector);
				}
				// Leaves early on multi-page so the dialog can open while workers keep adding to
				// allPages. The 100 ms timeout rechecks the conditions even if a notify came
				// before the wait began.
				while (!td.isCancelled() && !isFinishedCollectingPages() && !isMultiPage()) {
					try {
						synchronized (this) {
							wait(100);
						}
					} catch (InterruptedException e) {
						if (Debugger.isDebugging()) e.printStackTrace();
					}
				}
			} finally {
				// Stops new submissions; queued and running collectors still complete.
				collectPagesExecutor.shutdown();
			}
			
			if (!td.isCancelled()) {
				final Vector<DocumentPage> selectedPages = new Vector<DocumentPage>();
				//if there are multiple pages then put up the chooser dialog
				if (isMultiPage()) {
					try {
						MiscAWT.invokeAndWait(new Runnable() { 
							public void run() {
								ImportFilesDialog dialog = new ImportFilesDialog(frame, allPages, td, chosenFileNames);
								dialog.pack();
								dialog.setLocationRelativeTo(null);
								dialog.setVisible(true);
								td.checkCancellation();
								JComponent actionButton = dialog.footer.getLastSelectedComponent();
								if ( dialog.footer.getButton(DialogFooter.OK_OPTION)==actionButton ) {
									DocumentPage[] sel = dialog.getSelectedPages();
									for (int i=0;i<sel.length;i++) {
										selectedPages.add(sel[i]);
									}
								}
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
				} else {
					//otherwise just accept all pages
					selectedPages.addAll(allPages);
				}
				td.finish();
				// The importer is called only with a non-empty list.
				if (selectedPages.size()>0) importer.importPages(selectedPages);
			}
		} finally {
			cleanup();
			
		}
	}
	
	/**
	 * Expands folders one level: only direct children that pass the filter and are not directories
	 * are kept, while directly selected items skip the filter. Collaboration items become
	 * temporary files, file locations are added as they are, and any other location type is
	 * dropped.
	 */
	private void collectDocuments() {
		Vector<IOLocation> chosenDocs = new Vector<IOLocation>();
		//if they chose some folders instead of files then expand them
		for (int i = 0; i < selectedLocs.length; i++) {
			if (selectedLocs[i].isDirectory()) {
				com.bric.util.WatchableVector children = new com.bric.util.WatchableVector();
				selectedLocs[i].listChildren(children, new BasicCancellable());
				for (int j = 0; j < children.size(); j++) {
					IOLocation l = (IOLocation) children.get(j);
					l = importLocationFilter.filter(l);
					if (l != null && !l.isDirectory() ) {
						chosenDocs.add(l);
					}
				}
			} else {
				chosenDocs.add(selectedLocs[i] );
			}
		}
		for (int i = 0; i < chosenDocs.size(); i++) {
			IOLocation loc = chosenDocs.get(i);
			if (loc instanceof CollaborationLocation ) {
				CollaborationLocation cl = (CollaborationLocation)loc;
				try {
					final CollaborationNetwork collaborationNetwork = ApplicationFrame.getCollaborationNetwork();
					final TaskDescription taskDescription = frame.createTaskDescription(
							Strings.Get("PixieImportDialog.requestingProject", cl.getCollaborationGroupListing().getGroupName()),
							Strings.Get("PixieImportDialog.downloadProgressDialogTitle")
					);
					CollaborationGroup group = null;
					try {
						// A denied or timed-out request leaves group null, so after the message
						// this location is skipped.
						group = collaborationNetwork.joinReadOnly(cl.getCollaborationGroupListing(), taskDescription);
					}  catch (CollaborationUserNotApprovedException.Denied e) {
						taskDescription.finish();
						MessageDialog.showMessageDialog(
								frame,
								Strings.Get(
										"PixieImportDialog.Collaboration.RequestDeniedText",
										cl.getCollaborationGroupListing().getGroupName()
								), 
								Strings.Get("PixieImportDialog.Collaboration.RequestDeniedTitle")							
						);
					}  catch (CollaborationUserNotApprovedException.TimedOut e) {
						taskDescription.finish();
						MessageDialog.showMessageDialog(
								frame,
								Strings.Get(
										"PixieImportDialog.Collaboration.RequestTimedOutText",
										cl.getCollaborationGroupListing().getGroupName()
								), 
								Strings.Get("PixieImportDialog.Collaboration.RequestTimedOutTitle")							
						);
					}
					if (group != null) {
						taskDescription.setIndeterminate(true);
						taskDescription.setNote(Strings.Get("PixieImportDialog.downloadProgressText", group.getName()));
						try {
							Object o = group.getResource("initial", "initial");
							CollaborationHost.GroupStartupInfo initial = (CollaborationHost.GroupStartupInfo) o;
							String appName = cl.getCollaborationGroupListing().getApplication();
							String suffix;
							// The suffix follows the application named in the listing. Any other
							// name throws, the catch below logs it, the group is closed and the
							// source is skipped.
							if ("Frames".equals(appName)) {
								suffix = Tech4Learning.F5D_FILE;							
							} else if ("Pixie".equals(appName)) {
								suffix = Tech4Learning.PIXIE_3_FILE;
							} else {
								throw new IllegalArgumentException("unrecognized application name \""+appName +"\"");
							}
							File f = FileManager.createTempFile(-1L, null, "collab", suffix, true);
							MiscIO.writeBytesToFile(f, initial.documentBytes);
							// Recorded before the source is added, so cleanup deletes the file
							// even if collecting it fails.
							filesToDelete.add(f);
							this.chosenFiles.add(new FileLocation(f));
							this.chosenFileNames.put(new FileLocation(f), cl.getCollaborationGroupListing().getGroupName());
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (group!=null) group.close();
							taskDescription.finish();
						}
					}
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
			} else if (loc instanceof FileLocation) {
				FileLocation fileLoc = (FileLocation)loc;
				this.chosenFiles.add(fileLoc);				
				this.chosenFileNames.put(fileLoc, fileLoc.getName());
			}
		}
	}
	
	private void cleanup() {
		// Each deletion is tried on its own, so one failure does not stop the rest.
		for (File f : filesToDelete) {
			try {
				MiscIO.deleteFile(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
