/*
 * Logs the administrator settings for the running application. It reads them into a Properties
 * object, from the system preferences on Windows or from a properties file elsewhere, then prints
 * each key and value to standard output. Nothing is returned or kept, so the reading serves only
 * the log.
 */
package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;

/**
 * Settings an administrator imposes on the program: on Windows the system preferences
 * (registry) node "com/t4l/APPNAME", elsewhere the file /etc/tech4learning/APPNAME.properties.
 */
public class GroupPolicy {
	/** Reads the policies and lists them in the log. */
	public static void profile() {
		String app = Application.getApplicationName();
		Properties policies = new Properties();
		try {
			if (OSTricks.usingWindows) {
				String path = "com/t4l/" + app;
				// Checking nodeExists first avoids calling node(), which would create the missing
				// node.
				if (Preferences.systemRoot().nodeExists(path)) {
					Preferences node = Preferences.systemRoot().node(path);
					for (String key : node.keys()) {
						policies.setProperty(key, node.get(key, ""));
					}
				}
			} else {
				File f = new File("/etc/tech4learning/" + app + ".properties");
				// A missing or unreadable file leaves the policies empty instead of raising an
				// error.
				if (f.canRead()) {
					try (InputStream in = new FileInputStream(f)) {
						policies.load(in);
					}
				}
			}
		} catch (Exception e) {
			// A failure is logged, and whatever was read before it is still listed below.
			ErrorManager.println(e);
		}
		if (policies.isEmpty()) {
			System.out.println("GroupPolicy: no policies set for " + app);
		} else {
			for (String key : policies.stringPropertyNames()) {
				System.out.println("GroupPolicy: " + key + " = " + policies.getProperty(key));
			}
		}
	}
}
