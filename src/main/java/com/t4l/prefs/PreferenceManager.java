/*
 * Keeps settings as string key/value pairs in a Properties file. The typed getters and setters
 * convert to and from text and all pass through getString and setString. initialize must run
 * before roaming is used: it reads an optional defaults file into a parent Properties, so unset
 * keys fall back to it, then reads the user's file over it. Every real change rewrites the whole
 * user file and then fires a property change event outside the lock.
 */
package com.t4l.prefs;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import com.t4l.util.Strings;

/**
 * A store of settings kept as text in a properties file. <code>roaming</code> holds the user's
 * settings; it is saved after every change. Setting a value to null removes it, and every change
 * is announced to property change listeners under the setting's name.
 */
public class PreferenceManager {
	/** The user's settings, null until initialize is called. */
	public static PreferenceManager roaming;

	/**
	 * The folder holding settings files: the "t4l.settings.dir" system property, or ".t4l" in the
	 * user's home.
	 */
	public static File getSettingsDirectory() {
		String s = System.getProperty("t4l.settings.dir");
		File dir = s != null ? new File(s) : new File(System.getProperty("user.home"), ".t4l");
		// The folders are created on every call; if mkdirs fails, the later reads and writes print
		// their own errors.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Opens <code>roaming</code> from the named file in the settings folder. Values in the second
	 * file, if it is there, are the defaults for settings the user has not changed. A saved
	 * language ("locale") is applied.
	 */
	public static synchronized void initialize(String roamingName, String defaultsName) {
		File dir = getSettingsDirectory();
		Properties defaults = new Properties();
		// A missing defaults file leaves the defaults empty.
		if (defaultsName != null) read(new File(dir, defaultsName), defaults);
		roaming = new PreferenceManager(new File(dir, roamingName), defaults);
		String tag = roaming.getString("locale", null);
		// The saved language is applied here so that text loads in it from the start.
		if (tag != null) Strings.getDefaultStrings().setLocale(Locale.forLanguageTag(tag));
	}

	private static void read(File file, Properties p) {
		// A missing file is not an error, and the store starts from the defaults alone. A read
		// error is printed and keeps whatever had loaded before it.
		if (!file.exists()) return;
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			System.err.println("PreferenceManager: could not read " + file + ": " + e);
		}
	}

	private final File file;
	private final Properties values;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public PreferenceManager(File file, Properties defaults) {
		this.file = file;
		// getProperty looks in values and then in defaults, but store writes only values, so
		// default entries are never copied into the user's file.
		values = new Properties(defaults);
		read(file, values);
	}


	public String getString(String key, String defaultValue) {
		String s = values.getProperty(key);
		return s == null ? defaultValue : s;
	}

	/** Stores the value (null removes the setting), saves the file and tells the listeners. */
	public void setString(String key, String value) {
		String old;
		synchronized (this) {
			old = values.getProperty(key);
			// An unchanged value, including null for an absent key, returns before any write or
			// event. For example, calling setString("a", "1") twice writes the file once. old also
			// sees the defaults, so setting a key to its default value stores nothing.
			if (value == null ? old == null : value.equals(old)) return;
			if (value == null) values.remove(key);
			else values.setProperty(key, value);
			save();
		}
		// The event is fired after the lock is released, so listeners never run while other
		// threads wait on this manager.
		support.firePropertyChange(key, old, value);
	}

	private synchronized void save() {
		// FileOutputStream truncates the file, so the whole set of values is rewritten on each
		// save.
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		} catch (IOException e) {
			System.err.println("PreferenceManager: could not write " + file + ": " + e);
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String s = getString(key, null);
		// Any stored text other than "true" in any case reads as false, not as the default; for
		// example, "yes" gives false.
		return s == null ? defaultValue : Boolean.parseBoolean(s.trim());
	}

	public void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key falls back to the default's own text, which parses back to the
			// default. Text that is not a number, such as "abc", also gives the default.
			return Integer.parseInt(getString(key, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public float getFloat(String key, float defaultValue) {
		try {
			return Float.parseFloat(getString(key, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setFloat(String key, float value) {
		setString(key, Float.toString(value));
	}

	/** Colors are stored as #AARRGGBB. */
	public Color getColor(String key, Color defaultValue) {
		String s = getString(key, null);
		try {
			// substring(1) drops the leading '#'. Parsing as a long lets text above 0x7FFFFFFF,
			// such as "#FF000000", parse, and the int cast keeps the bits, so the alpha byte
			// survives. Malformed text throws and gives the default.
			return s == null ? defaultValue : new Color((int) Long.parseLong(s.trim().substring(1), 16), true);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public void setColor(String key, Color c) {
		// getRGB includes alpha, and %08X always writes eight hex digits, so opaque red is stored
		// as "#FFFF0000".
		setString(key, c == null ? null : String.format("#%08X", c.getRGB()));
	}

	/** Rectangles are stored as "x,y,width,height". */
	public Rectangle getRectangle(String key, Rectangle defaultValue) {
		String s = getString(key, null);
		if (s == null) return defaultValue;
		try {
			// Fewer than four parts throws an ArrayIndexOutOfBoundsException, which is caught
			// below and gives the default. Parts after the fourth are ignored.
			String[] t = s.split(",");
			return new Rectangle(Integer.parseInt(t[0].trim()), Integer.parseInt(t[1].trim()),
					Integer.parseInt(t[2].trim()), Integer.parseInt(t[3].trim()));
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public void setRectangle(String key, Rectangle r) {
		setString(key, r == null ? null : r.x + "," + r.y + "," + r.width + "," + r.height);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

}
