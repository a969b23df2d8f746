/*
 * Turns an Animation into a movie at a chosen destination and reports the result to the user.
 * exportMovie stores the document, preferences, destination, task and size in the shared
 * properties table and then calls export. export reads those entries back and wraps the animation
 * so it renders at the stored width and height. It then asks the subclass for a destination and a
 * rendered temp file, and moves or uploads that file to the destination. When the task finishes
 * with a usable result, a completion dialog is queued on the event thread. Subclasses supply
 * getDestination and exportAsTempFile, and may build the former on getDestination(String).
 */
package com.t4l.animation.export;

import com.bric.swing.DialogFooter;
import com.bric.swing.QDialog;
import com.bric.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.Exporter;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class AnimationExporter extends Exporter {

	/**
	 * Holds the chosen export type: exportMovie writes it through setOption and export reads it
	 * back through getOption.
	 */
	private AnimationExportSettings animationExportSettings = new AnimationExportSettings();

	public AnimationExporter(ApplicationFrame appFrame, Hashtable<String,Object> properties) {
		super(appFrame,properties);
	}

	

	public abstract Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

	public abstract boolean isMovieTypeEditable(String type);
	public abstract boolean editMovieType(String type, JFrame host, Animation data, PreferenceManager prefs);


	/**
	 * Seeds every property that export reads, so a caller that goes through here always supplies
	 * width and height; export unboxes both and would fail without them.
	 */
	public IOLocation exportMovie(Animation data, String type, TaskDescription td, IOLocation dest, PreferenceManager prefs) {
		getExportSettings().setOption(type);
		properties.put("document",data);
		properties.put("preferences",prefs);
		properties.put("destination",dest);
		properties.put("taskDescription",td);
		properties.put("width",data.getWidth());
		properties.put("height",data.getHeight());
		return export(appFrame);
	}
	
	protected abstract IOLocation getDestination();

	@Override
	public final IOLocation export(Component comp) {
		IOLocation dest = getDestination();
		Animation data = (Animation)properties.get("document");
		TaskDescription taskDescription = (TaskDescription)properties.get("taskDescription");
		if(taskDescription==null) {
			taskDescription = appFrame.createTaskDescription("", Strings.Get("PixieExportDialog.fileDialogTitle"));
			properties.put("taskDescription", taskDescription);
		}
		PreferenceManager prefs = (PreferenceManager)properties.get("preferences");
		MovieToolkit.ExportType settings = getExportSettings().getOption();
		int width = ((Number)properties.get("width")).intValue();
		int height = ((Number)properties.get("height")).intValue();
		if(data instanceof BricAwareAnimation) {
			data = new ScaledBricAwareAnimation((BricAwareAnimation)data,true,width,height,false);
		} else {
			data = new ScaledAnimation(data,true,width,height,false);
		}
				
		// Registers as a consumer of the destination's group for the whole transfer; the finally
		// block releases the same key.
		Object locationConsumerKey = dest==null || dest.getGroup()==null ? null : dest.getGroup().addConsumer();
		try {
			// Maps suffixes before handing them to the subclass, e.g. "clip.3gp" gives "3GPP" and
			// "tape.dv" gives "DVC"; other suffixes pass unchanged.
			String suffix = MiscIO.getSuffix(dest.getName());
			if(suffix.toUpperCase().equals("3GP"))
				suffix = "3GPP";
			if(suffix.toUpperCase().equals("DV"))
				suffix = "DVC";

			if(settings==MovieToolkit.ExportType.DEFAULT) {
				settings=MovieToolkit.ExportType.USER_CHOICE;
			}

			TaskDescription uploadTask = null;
			// A progress subtask for the copy is made only when the move is not cheap: a file on
			// the same volume as the temp directory gets none, so uploadTask stays null, while any
			// non-file location always gets one.
			if(dest instanceof FileLocation) {
				File file = ((FileLocation)dest).getFile();
				if(MiscIO.isCommonVolume(file,FileManager.getTempDirectory())) {
					//don't do anything, we're able to move it cheaply
				} else {
					uploadTask = taskDescription.createSubTask();
				}
			} else {
				uploadTask = taskDescription.createSubTask();
			}

			File output = exportAsTempFile(data, taskDescription, suffix, settings, prefs, comp);
			//cleaned up b/c we wrote to output
			try {
				String realSuffix = MiscIO.getSuffix(output);
				// The writer may pick another format than asked, e.g. dest "movie.mp4" with output
				// "x.mov" becomes a unique "movie.mov" in the same parent, and the user is warned
				// of the rename.
				if(!realSuffix.equalsIgnoreCase(MiscIO.getSuffix(dest.getName()))) {
					String nameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(dest.getName());
					dest = dest.getParent().getChild(nameWithoutSuffix+"."+realSuffix);
					dest = MiscIO.getUniqueFile(dest);

					taskDescription.addWarning(new TaskDescription.Warning(new LocalizedString.Basic("VideoUpload.RenameWarning", dest.getName()), false));
				}

				// Any existing file at the destination is removed before the copy, so the new
				// movie replaces it.
				dest.flush();
				if(dest.exists()) {
					dest.delete();
				}
				long time = System.currentTimeMillis();
				if(dest instanceof K12ShareProjectLocation) {
					((K12ShareProjectLocation)dest).setExtension("frames.mov");					
				}
				MiscIO.copyAndDelete(output, dest, uploadTask, comp);
				time = System.currentTimeMillis()-time;
				System.out.println("wrote/uploaded to "+dest.getPath()+" : "+time+" ms");
			} finally {
				// The temp file is deleted whether or not the copy succeeded.
				if(output!=null && output.exists()) {
					output.delete();
				}
			}
			taskDescription.finish();
		} catch(UserCancelledException e) {
			throw e;
		} catch(Throwable t) {
			t.printStackTrace();
			taskDescription.cancel();
			return dest;
		} finally {
			if(locationConsumerKey!=null)
				dest.getGroup().releaseConsumer(locationConsumerKey);
			// A share-project location counts as valid without checks; any other destination must
			// exist with a nonzero length.
			boolean destIsValid = (dest instanceof K12ShareProjectLocation) || (dest.exists() && dest.length()>0);
			final IOLocation destIO = dest;
			// Failed or cancelled tasks are never finished, so they show no completion dialog.
			if(taskDescription.isFinished() && destIsValid) {				
				SwingUtilities.invokeLater(new Runnable() { public void run() { 
					//wait until any modal file dialog is closed
					if(WindowManager.isModalDialogShowing(java.awt.FileDialog.class)) {
						SwingUtilities.invokeLater(this);
						return;
					}
					// The task is read from properties again here rather than captured from the
					// enclosing method.
					TaskDescription taskDescription = (TaskDescription) properties.get("taskDescription");
					showPublishComplete(destIO,taskDescription.getWarnings());
				}});
			}
		}

		return dest;
	}

	protected abstract File exportAsTempFile(Animation data, TaskDescription taskDescription, String suffix, MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp) throws MovieExportException;
	@Override
	protected AnimationExportSettings getExportSettings() {
		return animationExportSettings;
	}

	
	protected void showPublishComplete(final IOLocation exportedLoc, final TaskDescription.Warning[] warnings) {
		// Launch is offered only for a non-null location that is not FTP.
		boolean launch = exportedLoc!=null && !(exportedLoc instanceof FTPLocation);

		LocalizedButton launchButton = new LocalizedButton("Launch");
		LocalizedButton okButton = new LocalizedButton("OK");							
		LocalizedButton[] buttons;
		String text;
		boolean submittableWarnings = false;
		
		String[] warningMessages = TaskDescription.getWarningSummaries(warnings, true);
		StringBuffer warningBuffer = new StringBuffer();
		// The send-log option appears only if at least one warning can be submitted and the
		// session manager allows uploads.
		for(TaskDescription.Warning w : warnings)
			if(w.canSubmit())
				submittableWarnings = true;

				//remove duplicates
				for(String s : warningMessages) {
						// Deduplication is by substring, so a summary already contained in earlier
						// text is also skipped.
						if(warningBuffer.indexOf(s)==-1) {
				warningBuffer.append(s+"\n\n");
						}
				}
				// buttons[0] becomes the default button: Launch when offered, otherwise OK.
				if (launch) {
			buttons = new LocalizedButton[] { launchButton, okButton };
			text = Strings.Get("FinishedMessage");
				}
				else {
			buttons = new LocalizedButton[] { okButton };
			text = Strings.Get("FinishedMessageNoLaunch");
				}
		LocalizedButton submitButton = new LocalizedButton("VideoExport.SendLogButton");
		JComponent[] leftControls = new JComponent[0];
		JComponent content;
		if(SessionManager.canUploadSessionLog() && submittableWarnings) {
			leftControls = new JComponent[] {submitButton};
		content = QDialog.createContentPanel(text, "\n"+Strings.Get("VideoExport.ErrorDescription")+"\n\n"+ warningBuffer.toString().trim(), null, true);
		} else {
			content = QDialog.createContentPanel(null, text, null, true);
		}
		
		// Sending the log runs on a background thread so the dialog can hide at once without
		// waiting for the upload.
		submitButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			Thread upload = new Thread("Upload Session Log") { @Override public void run() {
			SessionManager.uploadSessionLog("Publish Complete Warning", "Publish Complete Warning", false);
			} };
			upload.start();
			Window w = SwingUtilities.getWindowAncestor(submitButton);
			w.setVisible(false);
		} });
				

		Frame owner = appFrame;
		// Without an application frame, a new JFrame serves as the dialog owner.
		if (owner == null)
			owner = new JFrame();

		DialogFooter dialogFooter = new DialogFooter(leftControls,buttons, true,buttons[0]);
		QDialog dialog = new QDialog(owner, Strings.Get("FinishedExportingDialogTitle"), MessageDialog.INFORMATION_ICON, content, dialogFooter, true);

		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);

		// The selected button is read after setVisible returns; a failed launch is only printed to
		// standard error.
		if (dialog.getSelectedButton() == launchButton) {
		if (OSTricks.open(exportedLoc) == false) {
			System.err.println(Strings.Get("OpenError",exportedLoc.getPath()));
		}
		}		

		
	}


	//optional for subclasses to call
	protected IOLocation getDestination(final String fileType) {
			// An explicit "destination" property wins; only without one is the user asked through
			// a save dialog.
			IOLocation destProperty = (IOLocation) properties.get("destination");
			if (destProperty == null) {
				// One-element array lets the event-thread Runnable hand its result back to this
				// method.
				final IOLocation[] dest = new IOLocation[] { null };
				final Animation animation = (Animation) properties.get("document");
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
	
					public void run() {
						dest[0] = AnimationExportHandler.showSaveVideoDialog(appFrame, animation.getName(), fileType);
					}
	
				});
	
				// A dismissed save dialog yields null, which is turned into a
				// UserCancelledException.
				if (dest[0] == null) {
					throw new UserCancelledException();
				}
	
				return dest[0];
			}
	
			return destProperty;
		}


}
