/*
 * Menu item whose label comes from strings under key and whose click opens the URL through
 * java.awt.Desktop. Registering with strings lets updateLocale reload the label when the language
 * changes. The constructor calls it once so the item has text from the start.
 */
package com.t4l.io;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.JMenuItem;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

/**
 * A menu item that opens a web page or file in the desktop's browser. Its text follows the
 * language.
 */
public class ResourceMenuItem extends JMenuItem implements Localizable {
	private static final long serialVersionUID = 1L;

	private final Strings strings;
	private final String key;
	private final URL url;

	public ResourceMenuItem(Strings strings, String key, URL url) {
		this.strings = strings;
		this.key = key;
		this.url = url;
		strings.addLocalizable(this);
		// updateLocale ignores its argument and only reloads the label from strings, so null is
		// fine here.
		updateLocale(null);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});
	}

	/** The address opened. */
	public URL getURL() {
		return url;
	}

	public void updateLocale(Locale l) {
		setText(strings.get(key));
	}

	void open() {
		URL u = getURL();
		// A null URL makes a click do nothing.
		if (u == null) return;
		try {
			// Missing desktop or browse support is turned into an exception. It is then logged the
			// same way as a failed browse or a URL that is not a valid URI.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) throw new java.io.IOException("no browser on this desktop");
			Desktop.getDesktop().browse(u.toURI());
		} catch (Exception e) {
			System.err.println("ResourceMenuItem: could not open " + u + ": " + e);
		}
	}
}
