/*
 * Addresses one stored project on an HTTP share server by user and name, and maps each location
 * operation onto an HTTP method sent to that project's URL with basic-auth credentials. The server
 * base is read from settings each time a URL is built, so changing the setting redirects later
 * requests. Existence and size come from a HEAD request whose result is cached in length until
 * flush. setExtension, delete and createOutputStream call flush because each can change that
 * answer.
 */
package com.t4l.io.location.cloud;

import com.bric.swing.io.IOLocation;
import com.t4l.Cancellable;
import com.t4l.prefs.PreferenceManager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * A project on the MyK12 share server: <code>SERVER/projects/USER/TITLE.EXTENSION</code>, read
 * with GET, written with PUT (when the output stream closes) and removed with DELETE, logging in
 * with HTTP basic authentication. The server is the "MyK12Share.server" setting (by default a
 * stand-in on loopback).
 */
public class K12ShareProjectLocation extends IOLocation {
	public static final String SERVER_KEY = "MyK12Share.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8765";

	private final String user, password, title;
	private String extension;
	/**
	 * -1 means the server has not been asked yet, -2 means missing or unreachable, and 0 or more
	 * is the size in bytes.
	 */
	private long length = -1;

	public K12ShareProjectLocation(String user, String password, String title, String extension) {
		this.user = user;
		this.password = password;
		this.title = title;
		this.extension = extension;
	}

	public static String getServer() {
		// The roaming setting is read first; a system property with the same key overrides it, and
		// the default applies only when neither is set.
		String s = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(SERVER_KEY, null);
		s = System.getProperty(SERVER_KEY, s == null ? DEFAULT_SERVER : s);
		// One trailing slash is dropped so that the "/projects/" joined on later does not produce
		// a double slash.
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	/** The part of the name after the title, such as "frames.mov". */
	public void setExtension(String extension) {
		this.extension = extension;
		flush();
	}

	@Override
	public String getName() {
		return extension == null || extension.length() == 0 ? title : title + "." + extension;
	}

	@Override
	public String getPath() {
		return getURL().toString();
	}

	@Override
	public IOLocation getParent() {
		return null;
	}

	/** Another project of the same user: the child's name is split at its first dot. */
	@Override
	public IOLocation getChild(String name) {
		// The name is split at its first dot: "clip.frames.mov" gives title "clip" and extension
		// "frames.mov", and a name without a dot gets a null extension.
		int i = name.indexOf('.');
		return new K12ShareProjectLocation(user, password, i < 0 ? name : name.substring(0, i), i < 0 ? null : name.substring(i + 1));
	}

	@Override
	public URL getURL() {
		try {
			return new URL(getServer() + "/projects/" + encode(user) + "/" + encode(getName()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String encode(String s) {
		// URLEncoder does form encoding, which turns a space into "+"; inside a path it must be
		// "%20", so "My Movie.mov" becomes "My%20Movie.mov".
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private HttpURLConnection open(String method) throws IOException {
		HttpURLConnection c = (HttpURLConnection) getURL().openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(15000);
		// Every request carries "user:password", taken as UTF-8 bytes and Base64 encoded.
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		return c;
	}

	private static void check(HttpURLConnection c) throws IOException {
		int code = c.getResponseCode();
		// Any status outside 200 to 299 is an error; for example, 404 gives "the share server
		// answered 404 Not Found".
		if (code / 100 != 2)
			throw new IOException("the share server answered " + code + " " + c.getResponseMessage());
	}

	@Override
	public synchronized void flush() {
		length = -1;
	}

	/** Asks the server (HEAD) once until flush; -2 means missing. */
	private synchronized long lookUp() {
		if (length == -1) {
			try {
				HttpURLConnection c = open("HEAD");
				// Only 200 counts as present, and an unknown content length (-1) is stored as 0 so
				// the project still reads as existing. Other status codes and any IOException
				// store -2 until the next flush.
				length = c.getResponseCode() == 200 ? Math.max(0, c.getContentLengthLong()) : -2;
				c.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				length = -2;
			}
		}
		return length;
	}

	@Override
	public boolean exists() {
		return lookUp() >= 0;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long length() {
		return Math.max(0, lookUp());
	}

	@Override
	public boolean delete() throws IOException {
		// The cached size is cleared first, so a later exists() asks the server again whatever the
		// DELETE answers.
		flush();
		HttpURLConnection c = open("DELETE");
		int code = c.getResponseCode();
		c.disconnect();
		// A refused DELETE returns false rather than throwing; only opening or reading the
		// connection can throw.
		return code / 100 == 2;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		HttpURLConnection c = open("GET");
		check(c);
		return c.getInputStream();
	}

	/** The bytes are sent (PUT) when the stream is closed. */
	@Override
	public OutputStream createOutputStream() throws IOException {
		final HttpURLConnection c = open("PUT");
		c.setDoOutput(true);
		// The body is streamed in 64 KB chunks instead of being buffered in full to learn its
		// length.
		c.setChunkedStreamingMode(64 * 1024);
		flush();
		return new FilterOutputStream(c.getOutputStream()) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Without this override FilterOutputStream would pass an array on one byte at a
				// time; here the whole block goes to the connection.
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				// The body is closed first and only then is the server's answer read by check;
				// disconnect runs even when check throws.
				super.close();
				try {
					check(c);
				} finally {
					c.disconnect();
				}
			}
		};
	}

	/** Lists nothing: a project holds no other locations. */
	@Override
	public void listChildren(List<? super IOLocation> dest, Cancellable cancellable) {
	}
}
