/*
 * A plain stand-in for the MyK12 share server (an outside host the program must not contact):
 * a small HTTP server on loopback that keeps uploaded projects in a folder. PUT stores
 * /projects/USER/NAME, GET and HEAD read it back, DELETE removes it; requests need HTTP basic
 * authentication for USER (any password). Point the "MyK12Share.server" setting at it.
 * It also stands in for the online media server: GET /media/PATH lists a folder of a media
 * folder ("folder|name|url" or "item|name|url" a line) or sends a file of it, and for the
 * update check: GET /update answers a plain page.
 * Run: java standin.share.ShareServer [port] [folder] [media folder]
 */
package standin.share;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Stores projects uploaded by the program. */
public class ShareServer {
	private final HttpServer server;
	private final File folder, media;

	/** Starts serving on 127.0.0.1 (port 0 picks a free port). */
	public ShareServer(int port, File folder) throws IOException {
		this(port, folder, null);
	}

	public ShareServer(int port, File folder, File media) throws IOException {
		this.folder = folder;
		this.media = media;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/projects/", this::handle);
		server.createContext("/media", this::media);
		server.createContext("/update", x -> send(x, "text/html", "<html><body>Frames is up to date.</body></html>".getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	private void media(HttpExchange x) throws IOException {
		String path = URLDecoder.decode(x.getRequestURI().getRawPath().substring("/media".length()), StandardCharsets.UTF_8);
		File f = media == null || path.contains("..") ? null : new File(media, path);
		if (f != null && f.isDirectory()) {
			StringBuilder sb = new StringBuilder();
			File[] children = f.listFiles();
			Arrays.sort(children);
			for (File c : children) {
				if (c.isHidden()) continue;
				String href = "/media" + (path.endsWith("/") ? path : path + "/") + c.getName() + (c.isDirectory() ? "/" : "");
				try {
					href = new URI(null, null, href, null).getRawPath();
				} catch (URISyntaxException e) {
					continue;
				}
				sb.append(c.isDirectory() ? "folder|" : "item|").append(c.getName()).append('|').append(href).append('\n');
			}
			send(x, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
		} else if (f != null && f.isFile()) {
			send(x, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
		}
	}

	private static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String[] parts = x.getRequestURI().getRawPath().split("/");
			if (parts.length != 4) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			String user = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
			String name = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String login = auth == null || !auth.startsWith("Basic ") ? ""
					: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			if (!login.startsWith(user + ":") || user.isEmpty() || name.contains("..")) {
				// This 401 carries no WWW-Authenticate challenge, which basic authentication sends
				// with it, so clients must send the Authorization header without being asked; one
				// that waits for a challenge gets no further.
				x.sendResponseHeaders(401, -1);
				return;
			}
			File file = new File(new File(folder, user), name);
			String method = x.getRequestMethod();
			if (method.equals("PUT")) {
				file.getParentFile().mkdirs();
				try (InputStream in = x.getRequestBody()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// PUT answers 201 even when it replaces an existing file, where HTTP answers a
				// replacement with 200 or 204.
				x.sendResponseHeaders(201, -1);
			} else if (!file.isFile()) {
				x.sendResponseHeaders(404, -1);
			} else if (method.equals("DELETE")) {
				x.sendResponseHeaders(file.delete() ? 204 : 500, -1);
			} else if (method.equals("HEAD")) {
				x.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
				x.sendResponseHeaders(200, -1);
			} else if (method.equals("GET")) {
				x.sendResponseHeaders(200, file.length());
				try (OutputStream out = x.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} else {
				x.sendResponseHeaders(405, -1);
			}
		} finally {
			x.close();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "share-server");
		ShareServer s = new ShareServer(port, folder, new File(args.length > 2 ? args[2] : "media"));
		System.out.println("Share server stand-in at " + s.getURL() + ", storing in " + folder.getAbsolutePath());
	}
}
