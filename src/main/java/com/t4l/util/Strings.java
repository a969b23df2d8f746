/*
 * Looks up localized text in a properties bundle and fills in positional arguments. The static
 * helpers route through one shared instance. Components registered with addLocalizable are held
 * weakly and told of each locale change on the event dispatch thread, after the new bundle is in
 * place.
 */
package com.t4l.util;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;

/**
 * The program's localized text, read from the <code>strings</code> properties bundle.
 * Arguments replace <code>{0}</code>, <code>{1}</code>, ... in the text.
 */
public class Strings {
	/** A language without its own text falls back to English, not to the system's language. */
	private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private static final Strings defaultStrings = new Strings("strings");

	/** The strings every part of the program shares. */
	public static Strings getDefaultStrings() {
		return defaultStrings;
	}

	public static String Get(String key, Object... args) {
		return defaultStrings.get(key, args);
	}

	public static Locale GetLocale() {
		return defaultStrings.getLocale();
	}

	/** Switches the shared strings, and every registered component, to a new language. */
	public static void updateLocale(Locale locale) {
		defaultStrings.setLocale(locale);
	}

	private final String bundleName;
	private Locale locale = Locale.getDefault();
	private ResourceBundle bundle;
	/**
	 * Weak keys mean registration doesn't keep a component alive; the map is synchronized so
	 * components can register from any thread.
	 */
	private final Map<Localizable, Boolean> clients = Collections.synchronizedMap(new WeakHashMap<Localizable, Boolean>());

	public Strings(String bundleName) {
		this.bundleName = bundleName;
		bundle = ResourceBundle.getBundle(bundleName, locale, NO_FALLBACK);
	}

	/** The text for a key with its arguments filled in; a missing key gives the key itself, a null key "". */
	public String get(String key, Object... args) {
		if (key == null) return "";
		String text;
		try {
			// setLocale swaps the bundle under this same lock, so a lookup never sees a bundle
			// half replaced.
			synchronized (this) {
				text = bundle.getString(key);
			}
		} catch (MissingResourceException e) {
			ErrorManager.printOnce("Strings: missing key \"" + key + "\"");
			text = key;
		}
		if (args != null) {
			for (int a = 0; a < args.length; a++) {
				// Placeholders are filled by plain text replacement in index order: "Open {0} of
				// {1}" with ("a", 3) gives "Open a of 3"; a null argument becomes "null".
				text = text.replace("{" + a + "}", String.valueOf(args[a]));
			}
		}
		return text;
	}

	public synchronized Locale getLocale() {
		return locale;
	}

	/** Loads the text of another language (null means the default) and tells every registered component. */
	public void setLocale(Locale l) {
		if (l == null) l = Locale.getDefault();
		synchronized (this) {
			if (l.equals(locale)) return;
			// The bundle is loaded before the locale is assigned, so a failing getBundle leaves
			// the old bundle and locale both in place.
			bundle = ResourceBundle.getBundle(bundleName, l, NO_FALLBACK);
			locale = l;
		}
		final Locale newLocale = l;
		final List<Localizable> list;
		// Iterating a synchronized map's key set needs the map's own lock, so a snapshot is taken
		// here and the clients are updated outside it.
		synchronized (clients) {
			list = new ArrayList<Localizable>(clients.keySet());
		}
		Runnable r = new Runnable() {
			public void run() {
				for (Localizable c : list) {
					c.updateLocale(newLocale);
				}
			}
		};
		// On the dispatch thread the update runs at once; from any other thread it is queued
		// there.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeLater(r);
		}
	}

	/** The component is updated whenever the language changes, for as long as it exists. */
	public void addLocalizable(Localizable c) {
		clients.put(c, Boolean.TRUE);
	}
}
