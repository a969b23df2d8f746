/*
 * Builds a preferences panel whose fields store the FTP host, port, user, password and folder
 * under keys shared with the export handler, each with a default value.
 */
package com.t4l.frames.preferences;

import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.prefs.Preference;

/**
 * The FTP server that Make a Movie sends movies to: host, port, user, password and folder.
 */
public class FTPPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public FTPPreference() {
		super("Preferences.FTP");
		addTextField("Preferences.FTPHost", AnimationExportHandler.FTP_HOST, "");
		// The port defaults to 21 and is bounded to 1 through 65535, the full range of TCP ports.
		addSpinner("Preferences.FTPPort", AnimationExportHandler.FTP_PORT, 21, 1, 65535);
		addTextField("Preferences.FTPUser", AnimationExportHandler.FTP_USER, "anonymous");
		addTextField("Preferences.FTPPassword", AnimationExportHandler.FTP_PASSWORD, "");
		addTextField("Preferences.FTPFolder", AnimationExportHandler.FTP_FOLDER, "/");
		addFiller();
	}
}
