/* Plain stand-in for the JDIC native web browser (outside code no registry serves): see BrowserEngineManager. */
package org.jdesktop.jdic.browser;

/** A browser engine that makes browsers. */
public interface IBrowserEngine {
	IWebBrowser getWebBrowser();
}
