/*
 * A plain stand-in for the external web content service (an outside host the program must not
 * contact): a small HTTP server on loopback answering index.php?type=T&method=M&id=I the way the
 * web content members expect: getPreview gives the address of a preview picture (served here),
 * getEmbed an HTML snippet, getSWF and getFLV addresses of the media. Point the
 * "t4l.externalContent.url" system property at getInterfaceURL().
 * Run: java standin.webcontent.ExternalContentServer [port]
 */
package standin.webcontent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Answers the web content members' questions about videos and pages. */
public class ExternalContentServer {
	private final HttpServer server;

	/** Starts serving on 127.0.0.1 (port 0 picks a free port). */
	public ExternalContentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The value for the "t4l.externalContent.url" property. */
	public String getInterfaceURL() {
		return getURL() + "/external_content_interface/index.php?";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		String type = q.getOrDefault("type", ""), id = q.getOrDefault("id", "");
		byte[] body;
		String contentType = "text/plain; charset=utf-8";
		if (path.startsWith("/preview/")) {
			BufferedImage bi = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(new Color(path.hashCode() | 0x404040));
			g.fillRect(0, 0, 320, 240);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);
			body = out.toByteArray();
			contentType = "image/png";
		} else if (path.startsWith("/page/")) {
			body = ("<html><body><h1>" + path.substring(6) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
			contentType = "text/html; charset=utf-8";
		} else if (path.endsWith("index.php")) {
			String method = q.getOrDefault("method", "");
			String media = getURL() + "/media/" + type + "/" + id;
			if (method.equals("getPreview"))
				body = (getURL() + "/preview/" + type + "/" + id + ".png").getBytes(StandardCharsets.UTF_8);
			else if (method.equals("getEmbed"))
				body = ("<iframe src=\"" + getURL() + "/page/" + type + "/" + id + "\" width=\"" + q.get("width")
						+ "\" height=\"" + q.get("height") + "\"></iframe>").getBytes(StandardCharsets.UTF_8);
			else if (method.equals("getSWF"))
				body = (media + ".swf").getBytes(StandardCharsets.UTF_8);
			else if (method.equals("getFLV"))
				body = (media + ".flv").getBytes(StandardCharsets.UTF_8);
			else
				body = null;
		} else {
			body = null;
		}
		if (body == null) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().set("Content-Type", contentType);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ExternalContentServer s = new ExternalContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		System.out.println("External content stand-in at " + s.getInterfaceURL());
	}
}
