/*
 * Records the program's name and version. When asked, it also copies all standard output and error
 * into a log file in the settings folder, deleted at exit. The Tee stream writes each byte both to
 * the console stream and to the file. The log can then be posted to the address in the
 * preferences: name, version, subject and description go in the query string and the log is the
 * request body. initialize must run first, so that there is a log file and an app name.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/**
 * The log of this run: everything printed is also written to a session log file (removed at exit), which can be
 * sent to the support server named by the "session.uploadURL" setting (none by default).
 */
public class SessionManager {
	public static final String UPLOAD_URL_KEY = "session.uploadURL";

	private static File logFile;
	private static String appName;
	private static float appVersion;

	private SessionManager() {
	}

	/** Copies System.out and System.err to a new session log when keepLog is true. */
	public static synchronized void initialize(String name, float version, boolean keepLog) {
		appName = name;
		appVersion = version;
		// Name and version are stored even without a log, and a later call never opens a second
		// file.
		if (!keepLog || logFile != null) return;
		File dir = PreferenceManager.getSettingsDirectory();
		// The process id keeps the logs of two runs open at the same time apart.
		logFile = new File(dir, name + " session " + ProcessHandle.current().pid() + ".log");
		// The log is removed only when the JVM exits normally.
		logFile.deleteOnExit();
		try {
			OutputStream log = new FileOutputStream(logFile);
			// The new streams wrap the current System.out and System.err, so output still reaches
			// the console. Autoflush pushes each println to the file at once.
			System.setOut(new PrintStream(new Tee(System.out, log), true));
			System.setErr(new PrintStream(new Tee(System.err, log), true));
			System.out.println(name + " " + version + " session started " + new java.util.Date());
		} catch (IOException e) {
			System.err.println("SessionManager: could not write " + logFile + ": " + e);
			logFile = null;
		}
	}

	private static String getUploadURL() {
		// Without roaming preferences there is no upload address.
		return PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(UPLOAD_URL_KEY, null);
	}

	/** Whether there is a log and a server to send it to. */
	public static boolean canUploadSessionLog() {
		return logFile != null && logFile.isFile() && getUploadURL() != null;
	}

	/**
	 * Sends the log with a subject and description. Returns whether the server accepted it; when
	 * showResult is true the user is told.
	 */
	public static boolean uploadSessionLog(String subject, String description, boolean showResult) {
		boolean ok = false;
		try {
			// Thrown into the catch below, so a missing log or address gives the same false result
			// as a network error.
			if (!canUploadSessionLog()) throw new IOException("no session log or upload address");
			// Each value is URL-encoded; a subject "Crash on save" is sent as "Crash+on+save".
			HttpURLConnection c = (HttpURLConnection) new URL(getUploadURL() + "?app=" + URLEncoder.encode(appName + " " + appVersion, "UTF-8")
					+ "&subject=" + URLEncoder.encode(subject, "UTF-8") + "&description=" + URLEncoder.encode(description, "UTF-8")).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				// The whole log is read into memory and sent as the body.
				out.write(Files.readAllBytes(logFile.toPath()));
			}
			// Any 2xx status counts as accepted: 200 and 204 divide to 2, while 302 gives 3.
			ok = c.getResponseCode() / 100 == 2;
		} catch (IOException e) {
			System.err.println("SessionManager: upload failed: " + e);
		}
		// Runs after both success and failure, since the catch does not return.
		if (showResult) JOptionPane.showMessageDialog(null, Strings.Get(ok ? "SessionManager.UploadDone" : "SessionManager.UploadFailed"));
		return ok;
	}

	/** Writes to two streams. */
	private static class Tee extends OutputStream {
		/**
		 * a is written before b, so an exception from a leaves that data out of b.
		 */
		private final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}
}
