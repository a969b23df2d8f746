/* Plain stand-in for the JDIC native web browser (outside code no registry serves): its debug switch. */
package org.jdesktop.jdic.browser.internal;

/** Browser debugging switch. */
public class WebBrowserUtil {
	private static boolean debug;

	public static void enableDebugMessages(boolean b) {
		debug = b;
	}

	public static boolean isDebugMessagesEnabled() {
		return debug;
	}
}
