/*
 * Stores the screen type as "normal", "small" or "touch". Other code queries it through static
 * methods and hears of changes through static listeners shared by every page. isSmallScreen and
 * isTouchScreen read the stored value on each call and fall back to "normal" while roaming is
 * still null. save compares the type before and after storing the page and notifies listeners only
 * when it changed.
 */
package com.t4l.prefs.general;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

/**
 * The screen the program is laid out for: normal, small (controls packed tighter) or touch
 * (controls spaced apart).
 */
public class UIPreference extends Preference {
	private static final long serialVersionUID = 1L;

	public static final String KEY = "ui.screen";

	/**
	 * The list is static, so a listener registered once hears the saves of every instance.
	 */
	private static final EventListenerList listeners = new EventListenerList();

	public UIPreference() {
		super("Preferences.UI");
		addChoice("Preferences.ScreenType", KEY, "normal", new String[] { "normal", "small", "touch" },
				new Object[] { "Preferences.ScreenNormal", "Preferences.ScreenSmall", "Preferences.ScreenTouch" });
		addFiller();
	}

	private static String getScreen() {
		return PreferenceManager.roaming == null ? "normal" : PreferenceManager.roaming.getString(KEY, "normal");
	}

	public static boolean isSmallScreen() {
		return getScreen().equals("small");
	}

	public static boolean isTouchScreen() {
		return getScreen().equals("touch");
	}

	/** The listener hears of every change of screen type. */
	public static void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	@Override
	public void save() {
		// This is read before super.save so the old type can be compared with the newly stored
		// one.
		String old = getScreen();
		super.save();
		if (old.equals(getScreen())) return;
		// The source is the class, because the screen type is global rather than tied to one page.
		ChangeEvent e = new ChangeEvent(UIPreference.class);
		for (ChangeListener l : listeners.getListeners(ChangeListener.class)) l.stateChanged(e);
	}
}
