/* Plain stand-in for the JDIC native web browser (outside code no registry serves): see BrowserEngineManager. */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

/** A web browser that can be shown as a component. */
public interface IWebBrowser {
	void setURL(URL url);

	Component asComponent();
}
