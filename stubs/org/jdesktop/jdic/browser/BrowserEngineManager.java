/*
 * Plain stand-in for the JDIC native web browser (outside code no registry serves). Every engine
 * name gives the same Swing browser: a JEditorPane that loads and shows the URL's HTML page.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/** Chooses the browser engine. */
public class BrowserEngineManager {
	public static final String IE = "Internet Explorer";
	public static final String MOZILLA = "Mozilla";
	public static final String WEBKIT = "WebKit";

	private static final BrowserEngineManager instance = new BrowserEngineManager();

	private String active = MOZILLA;

	public static BrowserEngineManager instance() {
		return instance;
	}

	public void setActiveEngine(String name) {
		active = name;
	}

	public IBrowserEngine getActiveEngine() {
		return new IBrowserEngine() {
			public IWebBrowser getWebBrowser() {
				return new SwingBrowser();
			}

			@Override
			public String toString() {
				return active;
			}
		};
	}

	static class SwingBrowser implements IWebBrowser {
		final JEditorPane pane = new JEditorPane();
		final JScrollPane scroll = new JScrollPane(pane);

		SwingBrowser() {
			pane.setEditable(false);
			// Swing's HTML kit renders only simple HTML 3.2 and runs no scripts, where JDIC embeds
			// the named native browser.
			pane.setContentType("text/html");
		}

		public void setURL(URL url) {
			try {
				pane.setPage(url);
			} catch (IOException e) {
				pane.setText("<html><body>" + url + "<br>" + e.getMessage() + "</body></html>");
			}
		}

		public Component asComponent() {
			return scroll;
		}
	}
}
