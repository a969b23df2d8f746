/*
 * Represents a path on an FTP server and turns each location operation into commons-net calls on a
 * client shared by every location of the same Server. Each operation asks the Server for its
 * client, which connects and logs in when needed, and calls done in a finally block, so the
 * connection closes after the call unless consumers of the group still hold it. Streams put off
 * that done until they are closed, after completePendingCommand has read the transfer's final
 * reply. Facts about a path come from its parent's listing and are cached until flush.
 */
package com.t4l.io.location.ftp;

import com.bric.swing.io.IOLocation;
import com.t4l.Cancellable;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A file or folder on an FTP server (through commons-net). Locations on one server share a
 * connection (their group): it opens on first use and stays open while the group has consumers.
 */
public class FTPLocation extends IOLocation {

	/** One login on one server. */
	public static class Server extends IOLocation.Group {
		public final String host, user;
		public final int port;
		private final String password;
		/**
		 * When this is null or disconnected, the next getClient connects again.
		 */
		private FTPClient client;

		public Server(String host, int port, String user, String password) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
		}

		/** The connected, logged-in client (binary, passive mode). */
		synchronized FTPClient getClient() throws IOException {
			if (client != null && client.isConnected())
				return client;
			FTPClient c = new FTPClient();
			c.setConnectTimeout(15000);
			c.connect(host, port);
			// Login fails when the greeting is not a positive reply or the login is refused; the
			// half-open connection is dropped before throwing, and the server's reply text goes
			// into the message.
			if (!FTPReply.isPositiveCompletion(c.getReplyCode()) || !c.login(user, password)) {
				String reply = c.getReplyString();
				c.disconnect();
				throw new IOException("FTP login to " + host + " failed: " + reply);
			}
			// Passive mode and binary type are set on every new connection, so transfers do not
			// need the server to connect back and bytes are not converted as text.
			c.enterLocalPassiveMode();
			c.setFileType(FTP.BINARY_FILE_TYPE);
			client = c;
			return c;
		}

		/** Disconnects unless consumers still hold the connection. */
		synchronized void done() {
			if (!isConsumed())
				close();
		}

		@Override
		protected synchronized void close() {
			if (client == null)
				return;
			try {
				if (client.isConnected()) {
					client.logout();
					client.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The field is cleared even when logout fails, so the next getClient starts a fresh
			// connection.
			client = null;
		}
	}

	private final Server server;
	private final String path;
	private FTPFile info;
	/**
	 * This stays true after a failed lookup too, so a null info can mean the path is missing or
	 * that the listing failed; flush allows another try.
	 */
	private boolean infoRead = false;

	/** @param path an absolute path on the server, such as "/movies/clip.mov". */
	public FTPLocation(Server server, String path) {
		this.server = server;
		// A leading slash is added when missing, so "movies/clip.mov" becomes "/movies/clip.mov".
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	@Override
	public IOLocation.Group getGroup() {
		return server;
	}

	@Override
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public IOLocation getParent() {
		if (path.equals("/"))
			return null;
		int i = path.lastIndexOf('/');
		// For "/movies/clip.mov" the parent is "/movies"; for "/movies" the last slash is at index
		// 0, so the parent is "/".
		return new FTPLocation(server, i == 0 ? "/" : path.substring(0, i));
	}

	@Override
	public IOLocation getChild(String name) {
		// This avoids a double slash at the root: "/" with "a" gives "/a".
		return new FTPLocation(server, path.endsWith("/") ? path + name : path + "/" + name);
	}

	/** Looks this path up in its parent's listing (once, until flush). */
	private synchronized FTPFile getInfo() {
		if (!infoRead) {
			infoRead = true;
			info = null;
			// The root has no entry in any listing, so it is answered without a lookup; exists and
			// isDirectory treat it as present.
			if (path.equals("/"))
				return null;
			try {
				FTPClient c = server.getClient();
				// Lists the parent folder and keeps the entry whose name matches; if several
				// entries match, the last one wins.
				for (FTPFile f : c.listFiles(((FTPLocation) getParent()).path))
					if (f != null && f.getName().equals(getName()))
						info = f;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				server.done();
			}
		}
		return info;
	}

	@Override
	public synchronized void flush() {
		infoRead = false;
	}

	@Override
	public boolean exists() {
		return path.equals("/") || getInfo() != null;
	}

	@Override
	public boolean isDirectory() {
		return path.equals("/") || (getInfo() != null && getInfo().isDirectory());
	}

	@Override
	public boolean isHidden() {
		return getName().startsWith(".");
	}

	@Override
	public long length() {
		FTPFile f = getInfo();
		// A missing path and an unknown (negative) size both give 0.
		return f == null ? 0 : Math.max(0, f.getSize());
	}

	@Override
	public boolean delete() throws IOException {
		try {
			// The cached entry is cleared first, so the next query lists the parent again.
			flush();
			return server.getClient().deleteFile(path);
		} finally {
			server.done();
		}
	}

	@Override
	public InputStream createInputStream() throws IOException {
		final FTPClient c = server.getClient();
		// retrieveFileStream returns null when the server refuses the transfer; the connection is
		// released before throwing.
		InputStream in = c.retrieveFileStream(path);
		if (in == null) {
			server.done();
			throw new IOException("could not read " + getURL() + ": " + c.getReplyString());
		}
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
					// commons-net needs completePendingCommand after a stream transfer to read the
					// final reply before the client can run another command.
					c.completePendingCommand();
				} finally {
					server.done();
				}
			}
		};
	}

	/** Writes the file; the upload is complete when the stream is closed. */
	@Override
	public OutputStream createOutputStream() throws IOException {
		final FTPClient c = server.getClient();
		OutputStream out = c.storeFileStream(path);
		if (out == null) {
			server.done();
			throw new IOException("could not write " + getURL() + ": " + c.getReplyString());
		}
		// The cached entry is cleared because the upload changes the file's size or existence.
		flush();
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				try {
					super.close();
					// False means the server did not confirm the stored file, and this becomes an
					// IOException once the data stream is closed.
					if (!c.completePendingCommand())
						throw new IOException("upload of " + getURL() + " failed: " + c.getReplyString());
				} finally {
					server.done();
				}
			}
		};
	}

	@Override
	public URL getURL() {
		try {
			return new URL("ftp", server.host, server.port, path);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void listChildren(List<? super IOLocation> dest, Cancellable cancellable) {
		try {
			for (FTPFile f : server.getClient().listFiles(path)) {
				if (cancellable != null && cancellable.isCancelled())
					return;
				// The "." and ".." entries are skipped, and every other name becomes a child
				// through getChild.
				if (f != null && !f.getName().equals(".") && !f.getName().equals(".."))
					dest.add(getChild(f.getName()));
			}
		} catch (IOException e) {
			// Errors are printed, not thrown, and dest keeps whatever was added before the
			// failure.
			e.printStackTrace();
		} finally {
			server.done();
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Servers are compared by identity, so equal paths under two Server objects with the same
		// login are different locations; hashCode uses only the path, which stays consistent with
		// this.
		return obj instanceof FTPLocation && ((FTPLocation) obj).server == server && ((FTPLocation) obj).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
