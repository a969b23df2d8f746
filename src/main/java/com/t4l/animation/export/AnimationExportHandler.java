/*
 * Builds the Make Movie panel, with three destination radio buttons and a make button, and runs
 * the export. A click reads the current animation and lock under the handler's monitor. It then
 * finds a destination on the calling thread through a save dialog, the FTP settings or a share
 * dialog. A new thread then creates a "mov" exporter, holds the lock, and writes the movie while a
 * task description reports progress. setAnimation and setExportLock may be called at any time, and
 * a click uses the values current at that moment.
 */
package com.t4l.animation.export;

import com.bric.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.FileDialog;
import java.awt.GridLayout;
import java.io.File;
import java.util.concurrent.locks.Lock;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Make Movie controls: where the movie goes (this computer, an FTP server or MyK12) and the
 * button that exports the current animation there as a QuickTime movie, holding the export lock
 * while it runs.
 */
public class AnimationExportHandler {
	/** FTP settings: the server's host, port, user, password and folder. */
	public static final String FTP_HOST = "VideoUpload.ftp.host", FTP_PORT = "VideoUpload.ftp.port",
			FTP_USER = "VideoUpload.ftp.user", FTP_PASSWORD = "VideoUpload.ftp.password", FTP_FOLDER = "VideoUpload.ftp.folder";

	/** The panels the Project menu shows. */
	public class AnimationExportOptions {
		/**
		 * A GridLayout with 0 rows adds rows as needed, placing the radio buttons in rows of the
		 * given number of columns.
		 */
		final JPanel body = new JPanel(new GridLayout(0, columns, 5, 5));
		/**
		 * Starts selected, so the ButtonGroup always has exactly one destination chosen.
		 */
		final JRadioButton fileButton = new JRadioButton(Strings.Get("MovieDestination.file"), true);
		final JRadioButton ftpButton = new JRadioButton(Strings.Get("MovieDestination.ftp"));
		final JRadioButton k12Button = new JRadioButton(Strings.Get("MovieDestination.myk12"));
		final JButton makeButton = new JButton(Strings.Get("PixieExportDialog.fileDialogTitle"));

		AnimationExportOptions() {
			ButtonGroup group = new ButtonGroup();
			for (JRadioButton b : new JRadioButton[] { fileButton, ftpButton, k12Button }) {
				group.add(b);
				b.setOpaque(false);
				body.add(b);
			}
			body.setOpaque(false);
			body.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			makeButton.addActionListener(e -> exportInBackground());
			// Off until an animation is set; the handler's constructor calls setAnimation, which
			// turns it on when one is given.
			makeButton.setEnabled(false);
		}

		public JComponent getBody() {
			return body;
		}

		public JComponent[] getFooterControls() {
			return new JComponent[] { makeButton };
		}
	}

	final ApplicationFrame appFrame;
	final int columns;
	private Animation animation;
	private Lock exportLock;
	private final AnimationExportOptions options;

	/**
	 * @param columns the number of columns the destination choices are laid out in.
	 */
	public AnimationExportHandler(ApplicationFrame appFrame, Animation animation, Lock exportLock, int columns) {
		this.appFrame = appFrame;
		this.columns = columns;
		// Must be built before setAnimation, which enables the options' button.
		options = new AnimationExportOptions();
		setAnimation(animation);
		setExportLock(exportLock);
	}

	public AnimationExportOptions getAnimationExportOptions() {
		return options;
	}

	/** The animation to export; null disables exporting. */
	public synchronized void setAnimation(Animation animation) {
		this.animation = animation;
		options.makeButton.setEnabled(animation != null);
	}

	/** Held during an export, so the document does not change while it is written. */
	public synchronized void setExportLock(Lock lock) {
		exportLock = lock;
	}

	/** Builds the FTP destination from the settings, or null if no server is set. */
	static IOLocation getFTPDestination(String fileName) {
		PreferenceManager p = PreferenceManager.roaming;
		// An empty host means no server is set. The port defaults to 21, the user to "anonymous"
		// and the folder to "/".
		String host = p.getString(FTP_HOST, "");
		if (host.length() == 0)
			return null;
		FTPLocation.Server server = new FTPLocation.Server(host, p.getInt(FTP_PORT, 21), p.getString(FTP_USER, "anonymous"),
				p.getString(FTP_PASSWORD, ""));
		return new FTPLocation(server, p.getString(FTP_FOLDER, "/")).getChild(fileName);
	}

	private void exportInBackground() {
		final Animation anim;
		final Lock lock;
		// Both fields are copied under the monitor so the export uses one matching pair, even if
		// either is changed while a dialog is open.
		synchronized (this) {
			anim = animation;
			lock = exportLock;
		}
		if (anim == null)
			return;
		IOLocation dest;
		// Used only for FTP; the two dialogs get the bare name and add the extension themselves.
		String fileName = anim.getName() + ".mov";
		if (options.fileButton.isSelected()) {
			dest = showSaveVideoDialog(appFrame, anim.getName(), "mov");
			// Each branch returns without starting a thread when the user cancels or no
			// destination is found, so nothing gets locked.
			if (dest == null)
				return;
		} else if (options.ftpButton.isSelected()) {
			dest = getFTPDestination(fileName);
			if (dest == null) {
				javax.swing.JOptionPane.showMessageDialog(appFrame, Strings.Get("MovieDestination.noFtpServer"));
				return;
			}
		} else {
			dest = MyK12ShareLocationPane.showLocationDialog(appFrame, anim.getName(), "mov");
			if (dest == null)
				return;
		}
		final IOLocation destination = dest;
		// The dialogs run on the calling thread, and only the writing moves to a new thread.
		new Thread("Make Movie") {
			@Override
			public void run() {
				exportMovie(anim, destination, lock);
			}
		}.start();
	}

	/**
	 * Exports the animation as a .mov to <code>dest</code> (null asks where to save it), holding
	 * the lock (if any) meanwhile. Returns where it went, or null if cancelled.
	 */
	public IOLocation exportMovie(Animation anim, IOLocation dest, Lock lock) {
		// Created before locking, so a missing exporter throws without touching the lock.
		AnimationExporter exporter = MovieUtilities.createExporter("mov", appFrame);
		if (exporter == null)
			throw new IllegalStateException("no movie exporter");
		// lock() waits until any other holder releases it, so two exports on the same lock never
		// overlap.
		if (lock != null)
			lock.lock();
		try {
			// Without a frame, a plain TaskDescription is used.
			TaskDescription td = appFrame == null ? new TaskDescription()
					: appFrame.createTaskDescription("", Strings.Get("PixieExportDialog.fileDialogTitle"));
			// The export type is passed as the enum's name, "USER_CHOICE".
			return exporter.exportMovie(anim, MovieToolkit.ExportType.USER_CHOICE.name(), td, dest, PreferenceManager.roaming);
		} catch (UserCancelledException e) {
			return null;
		} catch (RuntimeException e) {
			ErrorManager.println(e);
			throw e;
		} finally {
			// Releases the lock on every path, including cancel and failure.
			if (lock != null)
				lock.unlock();
		}
	}

	/** Asks where to save a movie; null if cancelled. */
	public static IOLocation showSaveVideoDialog(ApplicationFrame appFrame, String name, String fileType) {
		FileDialog fd = new FileDialog(appFrame, Strings.Get("SaveMovieAs"), FileDialog.SAVE);
		fd.setFile(name + "." + fileType);
		fd.setVisible(true);
		// getFile is null when the dialog was cancelled.
		if (fd.getFile() == null)
			return null;
		String fileName = fd.getFile();
		// The extension is added only if it is missing, compared without regard to case. "clip"
		// becomes "clip.mov", while "clip.MOV" stays as it is.
		if (!fileName.toLowerCase().endsWith("." + fileType.toLowerCase()))
			fileName += "." + fileType;
		return new FileLocation(new File(fd.getDirectory(), fileName));
	}
}
